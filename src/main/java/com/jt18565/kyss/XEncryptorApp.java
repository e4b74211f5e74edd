package com.jt18565.kyss;

import android.app.Application;

import java.sql.Timestamp;

import util.jAdv.JAdv;

public class XEncryptorApp extends Application {
    /**
     * Set once, when the Application object is constructed, before its onCreate.
     */
    private Timestamp	born = JAdv.sqlNow();

    /**
     * @return the creation time of the application object
     */
    protected Timestamp getBorn() {

        return (born);
    }

}
