/*
 * Walks a directory tree and hands each entry that meets the SearchConditions to a
 * FileFoundListener on a separate TaskQueue thread, so listener calls run while scanning
 * continues. Pending folders sit in a TreeSet ordered by ComparatorByAbsolutePath, and the
 * smallest path left is always taken next. That makes the order repeatable, takes a folder's
 * subtree before its later siblings, and lets a search resume after the last folder passed. A
 * TaskStopMonitor shared by the scan loop and the queued tasks carries the listener's stop answer
 * back to the scan. Name patterns use '*' and '?' wildcards, which are turned into regular
 * expressions.
 */
package util.io.file;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.TaskQueue;
import util.io.IOProgressListener;
import util.io.TaskStopMonitor;
import util.jAdv.ComparableObjectChecker;
import util.jAdv.JAdv;

public class FileSearchMaster {
    /**
     * Orders pending folders by absolute path. It is built once from the OS type, so that
     * platform's separators count as delimiters.
     */
    private ComparatorByAbsolutePath filesComparator;
    
    public FileSearchMaster(OsType osType){
        setOsType(osType);
    }
    
    private void setOsType(OsType osType){
        filesComparator = new ComparatorByAbsolutePath(osType);
    }
    
    
    /**
     * Runs the same search with a fresh stop monitor, so only the listener's answers can stop it.
     */
    public void findFiles(SearchConditions conditions, FileFoundListener listener) throws Exception{
        findFiles(conditions, listener, null);
    }
    
    /**
     * Use this in the main method to find files by asynchronously running a listener on them.
     * @param conditions - the conditions to be used, e.g. the first folder to start from  and the file name pattern 
     * (as regular expression with valued wild-cards: '*' and '?').
     * @param listener - implementation of {@link FileFoundListener} that is notified whenever a file that meets the conditions found.
     * @param stopMonitor - if stop-monitor is given, then to stop just changed it's state onto the one that is cancelling. 
     * @throws Exception if the search fails
     */
    public void findFiles(SearchConditions conditions, FileFoundListener listener, TaskStopMonitor stopMonitor) throws Exception{
        
        // Tasks added below run one at a time, in the order added, on this queue's single thread,
        // so listener calls for one search never overlap.
        TaskQueue queue = new TaskQueue();
        queue.start();
        // Without a supplied monitor, one is made here so the queued tasks still have somewhere to
        // report a stop.
        if (stopMonitor == null){
            stopMonitor = new TaskStopMonitor();
        }
        
        try{
        
        
        // Lists every folder plus the matching files, so subfolders are still descended into when
        // their own names fail the conditions; matchFilter then decides whether a folder is itself
        // reported.
        FileMatchAndDirFilter generalFilter = new FileMatchAndDirFilter(conditions);
        FileMatchFilter matchFilter = new FileMatchFilter(conditions);
        ComparatorByName fileSorter = new ComparatorByName();
        // A TreeSet silently drops a folder whose absolute path equals one already pending.
        TreeSet<File> dirList = new TreeSet<File>(this.filesComparator);
        File[] files;
        // Reused for each folder and cleared once that folder is done; sorted by name below, so
        // within a folder the listener sees entries in name order.
        List<File> found = new ArrayList<File>(50);
        File curFolder;
        
        // Seeds dirList with the start folder, or, on a resumed search, with the folders still to
        // visit after the last one passed.
        this.adjustSearchQueue(dirList, conditions, stopMonitor);
        
        // Takes the smallest path first; with an empty list the loop never runs.
        curFolder = dirList.isEmpty() ? null : dirList.first();
        
        while (curFolder != null && !(stopMonitor.isStopped())){
            // The folder is removed before it is listed, so it cannot be taken again even when
            // listing fails.
            dirList.remove(curFolder);
            files = curFolder.listFiles(generalFilter);
            // listFiles gives null when a folder cannot be read; such a folder is skipped but is
            // still reported as passed below.
            if (files != null){
                JAdv.addAll(found, files);
                Collections.sort(found, fileSorter);
                for (File file : found) {
                    if (stopMonitor.isStopped()){
                        break;
                    }
                    if (file.isDirectory()){
                        if (conditions.isLookInSubdirs()){
                            // Subfolders are queued only for recursive searches. addFile skips the
                            // current folder and its ancestors, for example a link pointing back
                            // up the tree.
                            addFile(curFolder, dirList, file);
                        }
                        
                        // A folder is reported only if it meets the conditions itself; any size
                        // bound rejects every folder.
                        if (matchFilter.accept(file)){
                            queue.addTask(new FoundFileTask(file, listener, stopMonitor));
                        }
                    } else {
                        // Plain files here already passed the conditions inside listFiles.
                        queue.addTask(new FoundFileTask(file, listener, stopMonitor));
                    }
                }
                
                
            }
            
            // A stopped search does not report this folder as passed, since not all of its entries
            // may have been handed on.
            if (!(stopMonitor.isStopped())){
                queue.addTask(new FolderPassedByTask(curFolder, listener, stopMonitor));
                if (dirList.isEmpty()){
                    curFolder = null;
                } else {
                    curFolder = dirList.first(); 
                }
                found.clear();
            }
        }
        // Lets the queue thread run the tasks already queued and then end; findFiles returns
        // without waiting for them.
        queue.stopOnEmpty();
        } catch (Exception e){
            // Interrupting makes the queue thread exit instead of waiting forever; tasks not yet
            // run are dropped.
            queue.interrupt();
            throw e;
        }
    }
    
    
    /**
     * Adds resultFile unless its canonical path equals dir or one of dir's ancestors. For example,
     * with dir /a/b, an entry that resolves to /a is skipped, so links cannot loop the search. An
     * IOException while resolving paths is printed and the entry is left out.
     */
    private void addFile(File dir, Collection<File> fileCollection, File resultFile) throws IOException {
        try {
            if (!(dir.getCanonicalPath().equals(resultFile.getCanonicalPath()))){
                File parentDir = dir.getParentFile();
                while (parentDir != null){
                    if (parentDir.getCanonicalPath().equals(resultFile.getCanonicalPath())){
                        return;
                    }
                    parentDir = parentDir.getParentFile();
                }
                
                fileCollection.add(resultFile);
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * A resumed search stacks the last folder passed and its parents up to the start folder, then
     * pops them top-down. Each level adds the subfolders that sort after the next folder on the
     * path. Example with start /s and last /s/b/c: /s adds /s/x for x after b, /s/b adds /s/b/y
     * for y after c, and /s/b/c adds all its subfolders.
     */
    private void adjustSearchQueue(TreeSet<File> dirList, SearchConditions conditions, TaskStopMonitor stopMonitor) throws IOException{
        if (conditions.getLastDirPassedBy() != null){
            Stack<File> dirsPassedBy = new Stack<File>();
            File dir = conditions.getLastDirPassedBy();
            File[] dirs;
            
            // File.compareTo uses File's own pathname order, not the delimiter-aware comparator;
            // the climb ends once a parent sorts below the start folder, which is itself included.
            while (dir != null && dir.compareTo(conditions.getStartDir()) >= 0 && !(stopMonitor.isStopped())){
                dirsPassedBy.push(dir);
                dir = dir.getParentFile();
            }
            
            GreaterThenDirFilter dirFilter = new GreaterThenDirFilter(filesComparator);

            // Without subfolder search nothing is added here, so dirList stays empty and the
            // resumed search ends at once.
            while(conditions.isLookInSubdirs() && !(dirsPassedBy.isEmpty()) && !(stopMonitor.isStopped())){
                dir = dirsPassedBy.pop();
                if (dirsPassedBy.isEmpty()){
                    dirFilter.setLesserDir(null);
                } else {
                    dirFilter.setLesserDir(dirsPassedBy.peek());    
                }
                dirs = dir.listFiles(dirFilter);
                if (dirs != null){
                    for (File subDir : dirs) {
                        addFile(dir, dirList, subDir);
                        // A stop during seeding returns with dirList partly filled; findFiles sees
                        // the same stop and does not scan.
                        if (stopMonitor.isStopped()){
                            return;
                        }
                    }
                }
                    
            }
        } else {
            dirList.add(conditions.getStartDir());
        }
    }
    
    /**
     * Turns a wildcard name into a regex. The characters . ! ^ $ & [ ] { } ( ) - = + are escaped
     * with a backslash, then '*' becomes '.*' and '?' becomes '.'. Wildcards are replaced last, so
     * the dots they produce stay unescaped: *.txt gives .*\.txt, which matches a.txt but not
     * a.txt.bak, because matches() needs the whole name.
     */
    public static String adjustPattern(String pattern){
        return pattern.replaceAll("\\.", "\\\\.").replaceAll("\\!", "\\\\!").replaceAll("\\^", "\\\\^").replaceAll("\\$", "\\\\\\$").replaceAll("\\&", "\\\\&").replaceAll("\\[", "\\\\[")
                .replaceAll("\\]", "\\\\]").replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}").replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)").replaceAll("\\-", "\\\\-")
                .replaceAll("\\=", "\\\\=").replaceAll("\\+", "\\\\+").replaceAll("\\*", ".*")
                .replaceAll("\\?", ".");
    }
    
    /**
     * Sorts one folder's entries by bare name. ComparableObjectChecker.check settles the null
     * cases, and names are compared only when it reports NOTNULLS.
     */
    private static class ComparatorByName implements Comparator<File> {
        
        @Override
        public int compare(File o1, File o2) {
            int cmp = ComparableObjectChecker.check(o1, o2);
            // 2 means both objects are present and have to be compared
            if (cmp == ComparableObjectChecker.NOTNULLS){
                cmp = ComparableObjectChecker.compare(o1.getName(), o2.getName());
            }
            return cmp;
        }
        
    }
    
    
    /**
     * Accepts only directories, and, while lesserDir is set, only those sorting after it under the
     * path comparator. On resume this skips branches already searched; lesserDir is reset for each
     * level.
     */
    protected static class GreaterThenDirFilter implements FileFilter {
        private File lesserDir;
        private Comparator<File> fileComparator;
        
        public GreaterThenDirFilter (Comparator<File> fileComparator){
            this.fileComparator = fileComparator;
        }
        
        @Override
        public boolean accept(File pathname) {
            return (pathname.isDirectory() && (lesserDir == null || fileComparator.compare(pathname, lesserDir) > 0));
        }

        public File getLesserDir() {
            return lesserDir;
        }

        public void setLesserDir(File lesserDir) {
            this.lesserDir = lesserDir;
        }
        
    }
    
    /**
     * Lets every directory through so the scan can descend into it, and plain files only when they
     * meet the conditions.
     */
    protected static class FileMatchAndDirFilter extends FileMatchFilter{

        public FileMatchAndDirFilter(SearchConditions conditions) {
            super(conditions);
        }
        
        @Override
        public boolean accept(File file){
            return (file.isDirectory() || super.accept(file));
        }
        
        
    }
    
    protected static class FileMatchFilter implements FileFilter {
        private SearchConditions conditions;
        private Pattern pattern;

        /**
         * The pattern is compiled once; with no name pattern, any name passes.
         */
        public FileMatchFilter(SearchConditions conditions){
            this.conditions = conditions;
            if(conditions.getFileNamePattern() != null){
                if (conditions.isCaseSensitive()){
                    pattern = Pattern.compile(adjustPattern(conditions.getFileNamePattern()));
                } else {
                    // UNICODE_CASE makes case folding cover non-ASCII letters as well.
                    pattern = Pattern.compile(adjustPattern(conditions.getFileNamePattern()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);    
                }
            }
        }
        

        @Override
        public boolean accept(File file) {
            boolean accepted = false;
            // Every bound that is set must hold. A size bound rejects directories outright, and
            // date bounds compare lastModified against getTime in milliseconds. For example,
            // noLessThen 100 accepts a 100-byte file but no folder.
            if((conditions.getNoLessThen() == null || (!(file.isDirectory()) && file.length() >= conditions.getNoLessThen()))
                    && (conditions.getNoLongerThen() == null || (!(file.isDirectory()) && file.length() <= conditions.getNoLongerThen()))
                    && (conditions.getModifiedFrom() == null || file.lastModified() >= conditions.getModifiedFrom().getTime())
                    && (conditions.getModifiedTo() == null || file.lastModified() <= conditions.getModifiedTo().getTime())){
                if (conditions.getFileNamePattern() != null){
                    Matcher matcher = pattern.matcher(file.getName());
                    accepted = matcher.matches();
                } else {
                    accepted = true;
                }
            }
            return accepted;
        }
        
    }
    
    
    
    /**
     * Runs on the queue thread and passes one found entry to the listener. Any answer other than
     * CONTINUE is stored in the shared monitor, which the scan loop checks before each entry and
     * folder.
     */
    private static class FoundFileTask implements TaskQueue.Task {
        private File f;
        private FileFoundListener listener;
        private TaskStopMonitor monitor;
        
        public FoundFileTask(File f, FileFoundListener listener, TaskStopMonitor monitor){
            this.f = f;
            this.listener = listener;
            this.monitor = monitor;
        }

        @Override
        public void execute() {
            IOProgressListener.ActionToTake action = listener.onFileFound(f);
            if (!(action.equals(IOProgressListener.ActionToTake.CONTINUE))){
                monitor.setAction(action);
            }
        }

        @Override
        public long getDifficulty() {
            return 1;
        }
        
    }
    

    /**
     * Reports a folder whose listing is finished. It is queued after that folder's entries, so the
     * listener sees those first.
     */
    private static class FolderPassedByTask implements TaskQueue.Task {
        private File f;
        private FileFoundListener listener;
        private TaskStopMonitor monitor;
        
        public FolderPassedByTask(File f, FileFoundListener listener, TaskStopMonitor monitor){
            this.f = f;
            this.listener = listener;
            this.monitor = monitor;
        }

        @Override
        public void execute() {
            IOProgressListener.ActionToTake action = listener.onFolferPassedBy(f);
            if (!(action.equals(IOProgressListener.ActionToTake.CONTINUE))){
                monitor.setAction(action);
            }
        }

        @Override
        public long getDifficulty() {
            return 1;
        }
        
    }
    
    /**
     * Chooses which characters the path comparator treats as separators.
     */
    public static enum OsType {WIN, UNIX};
    
    
    
    /**
     * As this class is used internally to sort files, it does not care
     * about the real location of a file in the tree - only it's path name
     * and alphabetical order of every letter of it.
     */

    protected static class ComparatorByAbsolutePath implements Comparator<File> {
        private static final char[] FILE_DELIMITERS_UNIX = {'/'};
        private static final char[] FILE_DELIMITERS_WIN = {':', '\\', '/'};
        private char[] fileDelimiters;
        
        public ComparatorByAbsolutePath(OsType winOrUnix){
            if (winOrUnix.equals(OsType.WIN)) {
                fileDelimiters = FILE_DELIMITERS_WIN; 
            } else {
                fileDelimiters = FILE_DELIMITERS_UNIX;
            }
        }
        
        @Override
        public int compare(File o1, File o2) {
            int cmp = ComparableObjectChecker.check(o1, o2);
            // 2 means both objects are present and have to be compared
            if (cmp == ComparableObjectChecker.NOTNULLS){
                // Absolute paths are used, so a relative and an absolute form of one folder
                // compare equal.
                cmp = compareAsPtarhs(o1.getAbsolutePath(), o2.getAbsolutePath());
            }
            return cmp;
        }
        
        
        /**
         * Compares character by character, with a delimiter sorting before any other character;
         * between two delimiters, or two other characters, the character codes decide. For
         * example, /a/b sorts before /a-c, because at index 2 '/' meets '-', even though '-' has
         * the lower code. This keeps a folder's subtree ahead of siblings that extend its name. On
         * a shared prefix, the shorter path comes first.
         */
        private int compareAsPtarhs(String name1, String name2){
            int result;
            char ch1, ch2;
            
            for (int i = 0; i < name1.length() && i < name2.length(); i++){
                ch1 = name1.charAt(i);
                ch2 = name2.charAt(i);
                
                // a delimiter sorts before any other character
                if (isDelimiter(ch1)) {
                    if (!isDelimiter(ch2)){
                        return -1;
                    }
                } else if (isDelimiter(ch2)) {
                    return 1;
                } 
                
                if (ch1 < ch2){
                    return -1;
                }
                if (ch1 > ch2){
                    return 1;
                }
            }
            
            if (name1.length() < name2.length()){
                result = -1;
            } else {
                result = (name1.length() > name2.length() ? 1 : 0);
            }
            
            return result;
        }
        
        /**
         * A linear scan over the chosen set, which holds at most three characters.
         */
        private boolean isDelimiter(char ch){
            boolean found = false;
            for (char d : fileDelimiters) {
                if (d == ch){
                    found = true;
                    break;
                }
            }
            return found;            
        }
    }
    
    
}
