package util;

/**
 * A exception that tells about some general logical checks issue. 
 * Can be used to prevent frequent calls of <code>new InvalidArgumentException("msg")</code>.
 *
 */

public class LogicalCheckException extends InvalidArgumentException {
    
	private static final long serialVersionUID = 1L;
	private String generalMessage = null;
    
    /**
     * With one argument, the same text serves as both general and detail message.
     */
    public LogicalCheckException(String message) {
        super(message);
        generalMessage = message;
    }
    
    /**
     * getMessage() returns the detail text; the general text is kept only for getGeneralMessage().
     */
    public LogicalCheckException(String generalMessage, String detailMessage){
        super(detailMessage);
        this.generalMessage = generalMessage;
    }

    public String getGeneralMessage(){
        return generalMessage;
    }
    
    

}
