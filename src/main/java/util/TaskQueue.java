package util;

import java.util.ArrayDeque;

/**
 * Worker thread that runs queued tasks in FIFO order, one at a time. Tasks added before start()
 * wait until the thread runs.
 */
public class TaskQueue extends Thread {

    /**
     * Shared by all queues and never reset, so the first queue built gets id 1.
     */
    private static int counter = 0;
    
    private boolean stopOnempty = false; 
    /**
     * Lock for wait/notify and for the busy and stop flags; the task deque has its own lock.
     */
    private Integer monitor = new Integer(99);
    private ArrayDeque<Task> tasks = new ArrayDeque<Task>(10);
    private boolean busy = false;
    private int queueId;

    /**
     * Constructor creates queues with auto-increment integer id.
     */
    public TaskQueue(){
        super();
        queueId = ++counter;
        setName("TaskQueue \u2116 " + queueId + " (" + this.getId() + ")");
    }


    /**
     * Use it to add a task to the end of queue.
     * @param t
     */
    public void addTask(Task t){
        // The deque lock is released before notifying, so this method never holds both locks at
        // once.
        synchronized (tasks) {
            tasks.add(t);
        }
        synchronized (monitor) {
            monitor.notify();
        }
    }
    
    /**
     * Use it to get the <b>TaskQueue</b> stop when queue gets empty.
     */
    public void stopOnEmpty(){
        synchronized (monitor) {
            this.stopOnempty = true;
            monitor.notify();
        }
    }
    
    /**
     * Use it to check does the queue process some task at this moment.
     * @return the boolean result of the check (if the queue has tasks waiting to be processed is also counted).
     */
    public boolean isBusy(){
        // Takes monitor first, then tasks; any code taking both must keep this order. Pending
        // tasks count as busy too.
        synchronized (monitor) {
            synchronized (tasks){
                return (busy || tasks.size() > 0);
            }
        }
    }
    
    /**
     * Method is used internally to set the "busy" state.
     * @param busy - "true" marks the busy state.
     */
    protected void setBusy(boolean busy){
        synchronized (monitor) {
            this.busy = busy;
        }
    }
    
    /**
     * It's used to calculate some kind of difficulty of task queue by summarizing the difficulty of all tasks in it.
     * The sense is in the number represents the amount of job in the thread queue.
     * @return some number representing the amount of work.
     */
    public long getQueueDifficulty(){
        long summary = 0;
        synchronized (tasks) {
            for (Task task : tasks) {
                summary += task.getDifficulty();
            }
        }
        return summary;
    }
    
    /**
     * @return the length of the queue: the amount of tasks planed to be processed by this queue
     */
    public int getQueueLength(){
        synchronized (tasks) {
            return tasks.size();
        }
    }
    
    private boolean doStopOnEmpty(){
        synchronized (monitor) {
            return this.stopOnempty;
        }
    }
    
    private Task retrieveTask(){
        synchronized (tasks) {
            return tasks.poll();
        }
    }
    
    /**
     * Internal run method. Normally you never don't have to call it.
     */
    @Override
    public void run(){
        Task curTask = null;
        
        while (!(this.isInterrupted())){
            curTask = this.retrieveTask();
            // Interrupt is checked again between tasks; tasks still queued at that point are not
            // run.
            while (curTask != null && !(this.isInterrupted())){
                try {
                    this.setBusy(true);
                    curTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally so a thrown exception cannot leave the queue reported as
                    // busy.
                    this.setBusy(false);
                }
                curTask = this.retrieveTask();
            }
            
            // Checked only after the deque is drained, so everything added before stopOnEmpty
            // still runs.
            if (this.doStopOnEmpty()){
                System.out.println("TaskQueue\u2116 " + queueId + ": stop on empty");
                break;
            }
            
            try {
                synchronized (monitor){
                    // Woken by addTask or stopOnEmpty; the outer loop then polls the deque again.
                    // A task added or a stop asked for since the checks above is seen here without
                    // waiting, as its notify has already been given.
                    if (getQueueLength() == 0 && !stopOnempty) monitor.wait();
                }
            } catch (InterruptedException e) {
                System.out.println("TaskQueue \u2116 " + queueId + ": Interrupted");
                break;
            }
        }
    }
    
    
    public static interface Task {
        public void execute();
        
        public long getDifficulty();
    }
    
    
    
    
    /**
     * Returns the queue with the smallest summed difficulty; on a tie the earlier one wins. The
     * array must not be empty.
     */
    public static TaskQueue getLaziestQueue(TaskQueue[] queues){
        TaskQueue best = queues[0];
        
        for (int i = 1; i < queues.length; i++){
            if (best.getQueueDifficulty() > queues[i].getQueueDifficulty()){
                best = queues[i];
            }
        }
        
        return best;
    }
    
    /**
     * Queues whose threads have ended or were never started are skipped.
     */
    public static int countTasks(TaskQueue[] queues){
        int counter = 0;
        for (TaskQueue queue : queues) {
            if (queue.isAlive()){
                counter += queue.getQueueLength();
            }
        }
        return counter;
    }
    
    /**
     * Fills null slots with new queues, then starts each one; starting a queue twice makes start()
     * throw IllegalThreadStateException.
     */
    public static void startQueues(TaskQueue[] queues){
        for (int i = 0; i < queues.length; i++) {
            if (queues[i] == null){
                queues[i] = new TaskQueue();
            }
            queues[i].start();
        }
    }
    
    public static void stopOnEmpty(TaskQueue[] queues){
        for (TaskQueue queue : queues) {
            queue.stopOnEmpty();
        }
    }
    
    public static boolean isThereAliveQueue(TaskQueue[] queues){
        boolean isThereAlive = false;
        
        for (TaskQueue curQueue : queues) {
            if (curQueue.isAlive()){
                isThereAlive = true;
                break;
            }
        }
        
        return isThereAlive;
    }
    
    public static void interrupt(TaskQueue[] queues){
        for (TaskQueue curQueue : queues){
            curQueue.interrupt();
        }
    }

    
    /**
     * Demo: 5000 print tasks, with a one-second pause at counts 0, 500, 1000 and so on.
     */
    public static void main(String[] args) {
        final TaskQueue queue = new TaskQueue();
        queue.start();
        
        
        try {
            for (int count = 0; count < 5000; count ++) {
                final int c = count;
                queue.addTask(new Task(){
                    
                    @Override
                    public long getDifficulty() {
                        return 0;
                    }
                    
                    @Override
                    public void execute(){
                        System.out.println("count: " + c);
                    }
                    
                });
                
                if (count % 500 == 0){
                    try {
                        // This is the static Thread.sleep, so it pauses the main thread, not the
                        // queue.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            // In finally so the worker ends even if adding fails; "Done!" can print before the
            // worker has finished.
            queue.stopOnEmpty();
        }
        
        System.out.println("Almost done!");
        System.out.println("Done!");
        
        
    }
    

}
