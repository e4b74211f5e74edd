/*
 * Picks the activity to open a file with by asking the PackageManager, once per action, which
 * activities handle the file's URI and MIME type. It groups the answers by package and gives each
 * package a weight that grows with earlier actions and higher positions in each answer list. The
 * package with the largest total wins, and one of its ResolveInfos is returned. A package can only
 * join the race through an answer whose filter names the exact MIME type; after that, every later
 * answer from that package adds weight.
 */
package com.jt18565.aAdv.util.pckg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.io.FileAdv;
import com.jt18565.aAdv.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PckgAdv {
    /*the basic idea is that whichever package responds to the most of the actions is a sensible choice*/
    public static ResolveInfo getBestResolveByPackage (Context ctx, File file, List<String> actions) {

        Uri uri = Uri.fromFile(file);

        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        
        return getBestResolveByPackage(ctx, uri, ext, actions);
    }


    public static ResolveInfo getBestResolveByPackage (Context ctx, Uri uri, String ext, List<String> actions) {
        // With no extension, no query is made.
        if (ext==null || ext.length()==0) {
            //no extension is the same as something without matching ext to me
            return null;
        }
        
        String mimeType = FileAdv.getMimeType(ext);
        Log.i(AAdvConstants.getLogTag(), "PckgAdv#getBestResolveByPackage: "
                + ", ext: " + ext
                + ", imei: " + mimeType
                + ", file: " + uri);


        // One Intent is reused for every action. setAction, setData and setDataAndType overwrite
        // the previous values each round, so nothing carries over between actions.
        Intent autoIntent = new Intent();
        List<ResolveInfoOrderTraits> traitsList = new ArrayList<ResolveInfoOrderTraits> ();
        
        for (int i=0; i<actions.size(); i++) {
            autoIntent.setAction(actions.get(i));
            if (mimeType==null) {
                autoIntent.setData(uri);
            } else {
                autoIntent.setDataAndType(uri, mimeType);
            }

            // GET_RESOLVED_FILTER fills ResolveInfo.filter, which matchesDataType and the log dump
            // read. MATCH_DEFAULT_ONLY limits results to activities that accept the default
            // category.
            List<ResolveInfo> rres = ctx.getPackageManager().queryIntentActivities(autoIntent,
                    PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER | PackageManager.GET_INTENT_FILTERS);
            if (rres != null && rres.size()>0) {
                for (int k=0; k<rres.size(); k++) {
                    ResolveInfo temp = rres.get(k);
                    ResolveInfoOrderTraits traits = null;
                    // Looks up a group already made for this package. New groups are added only
                    // when no group for the package exists, so at most one can match.
                    for (ResolveInfoOrderTraits trait : traitsList) {
                        if ( temp.activityInfo!=null 
                                && temp.activityInfo.packageName!=null 
                                && temp.activityInfo.packageName.equals(trait.packageName) ) {
                            traits = trait;
                        }
                    }
                    
                    if (traits!=null) {
                        // The stored ResolveInfo is replaced only when this position k is not
                        // after any position recorded for the package. The representative is
                        // therefore the best-ranked answer seen, and a tie goes to the later
                        // action. Positions from lists of different lengths are compared directly.
                        boolean isHigher = true;
                        for (Integer order : traits.orderInAction) {
                            if (order<k) {
                                isHigher = false;
                                break;
                            }
                        }
                        if (isHigher) {
                            traits.resolveInfo = temp;
                        }
                        // Weight is ((n-i)/n * (m-k)/m)^2 for action i of n and position k of m.
                        // Example: with 2 actions, top of a 4-entry list for the first action adds
                        // (1*1)^2 = 1. Second of a 2-entry list for the second action adds
                        // (0.5*0.5)^2 = 0.0625, for a total of 1.0625.
                        traits.weight += (float) Math.pow((float)(actions.size()-i)/actions.size()*(rres.size()-k)/rres.size(), 2);
                        traits.orderInAction.add(k);
                    } else if ( temp.activityInfo!=null 
                            && temp.activityInfo.packageName!=null 
                            && ResolveInfoOrderTraits.matchesDataType(temp, mimeType) == 1f) {
                        traits = new ResolveInfoOrderTraits();
                        traits.weight = (float) Math.pow((float)(actions.size()-i)/actions.size()*(rres.size()-k)/rres.size(), 2);
                        traits.resolveInfo = temp;
                        traits.packageName = temp.activityInfo.packageName;
                        traits.orderInAction.add(k);
                        traitsList.add(traits);
                    }
                    
                    

                    Log.i(AAdvConstants.getLogTag(), "PckgAdv#getBestResolveByPackage: " 
                            + autoIntent.getAction()
                            + " " + ResolveInfoOrderTraits.toString(temp));
                }
            }
        
        }
        
        if (!traitsList.isEmpty()) {
            StringBuilder s = new StringBuilder();
            s.append("PckgAdv#getBestResolveByPackage: ");
            s.append("Package weights for ext: " + ext + " mime: " + mimeType);
            
            // The scan uses a strict greater-than, so on equal weights the package added first
            // wins. An empty action list or no exact-type match leaves the list empty and returns
            // null.
            ResolveInfoOrderTraits top = traitsList.get(0);
            s.append("\r\n" + "\t" + top);
            for (int i=1; i<traitsList.size(); i++) {
                s.append("\r\n" + "\t" + traitsList.get(i));
                if (traitsList.get(i).weight > top.weight) {
                    top = traitsList.get(i);
                }
            }
            Log.i(AAdvConstants.getLogTag(), s.toString());
            return top.resolveInfo;
            
        }

        return null;
    }    





    /**
     * Per-package score record. orderInAction keeps the position the package held in each answer
     * list it appeared in, weight is the running sum, and resolveInfo is the representative
     * answer.
     */
    public static class ResolveInfoOrderTraits {
        public String packageName;
        public List<Integer> orderInAction = new ArrayList<Integer>();
        public float weight = 0;
        public ResolveInfo resolveInfo;
        
        @Override
        public String toString () {
            return packageName + " " + weight;
        }




        /**
         * Multi-line dump of one ResolveInfo for the log. It lists the filter's actions, data
         * types, categories and schemes when the filter is present, and prints null otherwise.
         */
        public static String toString (ResolveInfo res) {
            StringBuilder s = new StringBuilder();
            s.append("ResolveInfo: ");
            s.append(" \r\n" + "    " + "match: " + res.match);
            s.append("," + "\r\n" + "    " + "prefOrd: " + res.preferredOrder);
            s.append("," + "\r\n" + "    " + "pri: " + res.priority);
            s.append("," + "\r\n" + "    " + "resPacN: " + res.resolvePackageName);
            s.append("," + "\r\n" + "    " + "isDef: " + res.isDefault);
            s.append("," + "\r\n" + "    " + "filter:");
            if (res.filter != null) {
                s.append(" \r\n" + "        " + "actions=" + res.filter.countActions());
                if (res.filter.countActions() > 0) {
                    for (int j=0; j<res.filter.countActions(); j++) {
                        s.append(" \r\n" + "            " + "action=" + res.filter.getAction(j));
                    }
                }
                
                s.append(" \r\n" + "        " + "datTpes=" + res.filter.countDataTypes());
                if (res.filter.countDataTypes() > 0) {
                    for (int j=0; j<res.filter.countDataTypes(); j++) {
                        s.append("," + "\r\n" + "            " + "datTpe=" + res.filter.getDataType(j));
                    }
                }


                s.append(" \r\n" + "        " + "categs=" + res.filter.countCategories());
                if (res.filter.countCategories() > 0) {
                    for (int j=0; j<res.filter.countCategories(); j++) {
                        s.append("," + "\r\n" + "            " + "categ=" + res.filter.getCategory(j));
                    }
                }
                
                s.append(" \r\n" + "        " + "schemes=" + res.filter.countDataSchemes());
                if (res.filter.countDataSchemes() > 0) {
                    for (int j=0; j<res.filter.countDataSchemes(); j++) {
                        s.append("," + "\r\n" + "            " + "scheme=" + res.filter.getDataScheme(j));
                    }
                }
            } else {
                s.append(" " + res.filter);
            }
            s.append("," + "\r\n" + "    " + "activityInfo:");
            if (res.activityInfo != null) {
                s.append(" \r\n" + "        " + "name=" + res.activityInfo.name);
                s.append("," + "\r\n" + "        " + "pacN=" + res.activityInfo.packageName);
            } else {
                s.append(" " + res.activityInfo);
            }
            return s.toString();
        }

        
        
        
        
        /*
        @return - 1 exactMatch - 0.5 partialMatch (Prefix) - 0 totalNoMatch*/
        public static float matchesDataType (ResolveInfo res, String mimeType) {
            // An exact match breaks out at once. A prefix match sets 0.5 but keeps scanning, so a
            // later exact type still raises the result to 1. For example, "image/png" against
            // filter types "image" then "image/png" gives 0.5 then 1. A missing filter or no data
            // types gives 0.
            float ret = 0f;
            
            if (res.filter!=null && res.filter.countDataTypes()>0) {
                for (int j=0; j<res.filter.countDataTypes(); j++) {
                    if (mimeType.equals(res.filter.getDataType(j))) {
                        ret = 1f;
                        break;
                    } else if (mimeType.startsWith(res.filter.getDataType(j))) {
                        ret = 0.5f;
                    }
                }            
            }
            
            
            return ret;
        }
    }
    
    
}
