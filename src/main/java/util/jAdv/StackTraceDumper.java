/*
 * Writes a text snapshot of the stack of each thread reported by Thread.getAllStackTraces to a
 * file, replacing any earlier file. For each thread it writes a header with name, group, daemon
 * flag, state, and alive and interrupted status, then the frames formatted by dumpStackTrace, then
 * a blank line. Lines end with CRLF, and the writer is closed in finally even when a write fails.
 */
package util.jAdv;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

public class StackTraceDumper {
	
	/**
	 * Each frame becomes shift + class$method(file: line); a line number of zero or below prints
	 * as none, and native frames get a suffix. An empty array gives an empty builder.
	 */
	public static StringBuilder dumpStackTrace(StackTraceElement[] lelements, String lshift)
	{
		StringBuilder lsb = new StringBuilder();
		for(StackTraceElement lste: lelements){
			lsb.append(lshift).
				append(lste.getClassName()).append('$').append(lste.getMethodName()).append('(').
			    append(lste.getFileName()).append(": ");
			if(lste.getLineNumber() > 0){
				lsb.append(lste.getLineNumber());
			} else {
				lsb.append("none");
			}
			lsb.append(')');
			if(lste.isNativeMethod()){lsb.append(" - native");}
			lsb.append("\r\n");
		}
		return lsb;
	}
	
	public static void dumpStackTraces(File ldumpStore) throws Exception
	{
		FileWriter lfos = null;
		try{
			if(ldumpStore.exists())ldumpStore.delete();
			ldumpStore.createNewFile();
			
			lfos = new FileWriter(ldumpStore);
			
			Map<Thread, StackTraceElement[]> lstes = Thread.getAllStackTraces();
			
			for(Thread lth: lstes.keySet()){
				StringBuilder lsb  = new StringBuilder(); 
				lsb.append(lth.getClass().getName()).append(": ");
				if(lth.getName() != null){lsb.append(lth.getName());}
				else {
					lsb.append("noname");
				}
				lsb.append(", ");
				if(lth.getThreadGroup() != null){
					lsb.append(lth.getThreadGroup().getName());
				} else {
					lsb.append("nogroup");
				}
				lsb.append(", ");
				if(lth.isDaemon()){lsb.append("is Daemon, ");}
				
				Thread.State ls = lth.getState();
				
				lsb.append(ls.name());
				lsb.append(", ");
				
				if(lth.isAlive()){lsb.append("is alive");}
				else {lsb.append("is dead");}
				
				if(lth.isInterrupted()){lsb.append(", is interrupted");}
						
				lsb.append("\r\n");			
				
				lfos.write(lsb.toString());
				
				lsb = dumpStackTrace(lstes.get(lth),"        ");
				// Skips the write when a thread reported no frames.
				if(lsb.length() > 0){
					lfos.write(lsb.toString());
				}
				lfos.write("\r\n");		
			}
		}
		finally{
			if(lfos != null){lfos.close();}
		}
	}

}
