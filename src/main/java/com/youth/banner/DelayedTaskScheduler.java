package com.youth.banner;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * DelayedTaskScheduler is a helper class for scheduling delayed tasks.
 * <p>
 * The handler's message queue only holds weak references to the tasks; the scheduler itself keeps
 * each task in a linked list until it has run or has been removed with {@link #cancel(Runnable)}.
 * </p>
 */
public final class DelayedTaskScheduler {

    final WeakCallbackHandler handler;
    /**
     * Sentinel node with a null runnable. New nodes go right after it, so the list runs newest
     * first.
     */
    final TaskNode head;
    private final Handler.Callback callback;
    /**
     * One lock shared by the head and every node. It must be reentrant: unlinkRunnable holds it
     * while calling unlink, which locks it again.
     */
    private Lock lock;


    public DelayedTaskScheduler() {
        this.lock = new ReentrantLock();
        this.head = new TaskNode(lock, null);
        this.callback = null;
        // The no-argument Handler binds to the constructing thread's Looper, so the scheduler must
        // be built on a Looper thread, and tasks run there.
        this.handler = new WeakCallbackHandler();
    }

    /**
     * Run the task after {@code delayMillis}. The task can be removed again by calling
     * {@link #cancel(Runnable)}.
     *
     * @param runnable    the runnable to be executed after delay
     * @param delayMillis delay in milliseconds.
     * @return true if the enqueue is successful else false.
     */
    public final boolean postDelayed(Runnable runnable, long delayMillis) {
        // Link the node before posting, so the token can never run and unlink before its node is
        // in the list.
        final WeakTaskRunnable token = this.enqueue(runnable);
        return handler.postDelayed(token, delayMillis);
    }

    /**
     * Cancel a task by the task object.
     *
     * @param r the task to be canceled
     */
    public final void cancel(Runnable r) {
        // Matches by identity, newest first. A runnable posted twice needs two cancels, and each
        // cancel removes the most recent posting.
        WeakTaskRunnable wtr = head.unlinkRunnable(r);
        if (wtr != null) {
            handler.removeCallbacks(wtr);
        }
    }

    /**
     * Adds the task at the front of the list and returns the token to post. A null runnable
     * throws.
     */
    final WeakTaskRunnable enqueue(Runnable runnable) {
        if (runnable == null) {
            throw new NullPointerException("Runnable can't be null");
        }
        final TaskNode taskNode = new TaskNode(lock, runnable);
        head.lock.lock();
        try {
            if (head.next != null) {
                head.next.prev = taskNode;
            }
            taskNode.next = head.next;
            head.next = taskNode;
            taskNode.prev = head;
        } finally {
            head.lock.unlock();
        }
        return taskNode.token;
    }

    static final class TaskNode {
        final Runnable runnable;
        final WeakTaskRunnable token;
        Lock lock;
        TaskNode next;
        TaskNode prev;

        public TaskNode(Lock lock, Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;
            // The token holds only weak references, but the linked node holds the runnable
            // strongly. The task therefore stays reachable until it runs or is cancelled.
            this.token = new WeakTaskRunnable(new WeakReference<>(runnable),
                    new WeakReference<>(this));
        }


        public final WeakTaskRunnable unlink() {
            lock.lock();
            try {
                if (prev != null) {
                    prev.next = next;
                }
                if (next != null) {
                    next.prev = prev;
                }
                // Clearing both links makes a repeated unlink leave the list unchanged.
                this.prev = null;
                this.next = null;
            } finally {
                lock.unlock();
            }
            return token;
        }

        /**
         * Unlinks the first node after this one that holds {@code r} and returns its token,
         * or null if there is none.
         */
        public final WeakTaskRunnable unlinkRunnable(Runnable r) {
            lock.lock();
            // Keep track of the list. In this case, we assume that ourself is the head.
            try {
                TaskNode current = next;
                while (current != null) { // Check if we are at the end.
                    if (current.runnable == r) {
                        return current.unlink();
                    }
                    current = current.next;
                }
                return null;
            } finally {
                lock.unlock();
            }
        }
    }

    static final class WeakCallbackHandler extends Handler {
        // Never assigned, so messages are ignored.
        private final WeakReference<Callback> callbackRef = null;

        @Override
        public final void handleMessage(Message m) {
            if (callbackRef != null) {
                final Callback cb = callbackRef.get();
                if (cb != null) {
                    cb.handleMessage(m);
                }
            }
        }
    }

    /**
     * Runnable that is posted to the handler. When run, it unlinks its node from the scheduler's
     * list and then runs the task, if each of them is still reachable.
     */
    static final class WeakTaskRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<TaskNode> nodeRef;

        WeakTaskRunnable(WeakReference<Runnable> runnable, WeakReference<TaskNode> node) {
            this.runnableRef = runnable;
            this.nodeRef = node;
        }

        @Override
        public final void run() {
            final Runnable runnable = runnableRef.get();
            TaskNode node;
            // Unlink before running, so a cancel from inside the task finds nothing left to
            // remove.
            if ((node = nodeRef.get()) != null) {
                node.unlink();
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }


}
