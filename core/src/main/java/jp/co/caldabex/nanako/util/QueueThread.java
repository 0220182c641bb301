/*
 * Runs a single worker thread that takes Entry objects off a first-in first-out queue and hands
 * each to a Receiver. The constructor starts the thread at once; callers add work with enQueue,
 * and run loops on deQueue, which blocks while the queue is empty. Entries form a singly linked
 * list through their own next field, with a flag that stops one entry from being queued twice at
 * the same time. close stops new work and wakes the worker, which processes whatever is still
 * queued before run returns, or rethrows if the Receiver threw. The queue fields change only
 * inside synchronized code.
 */
package jp.co.caldabex.nanako.util;

/**
 * キュー型スレッドのベースクラスです。
 *
 */
public class QueueThread implements Runnable {

    /**
     * Set to true to print each entry as it is queued and dequeued.
     */
    private static final boolean DEBUG = false;

    /**
     * キューエントリが実装すべきインターフェースです。 <dl> <dt>＜使用上の注意点＞</dt> <dd>
     * キュースレッドのQueueとして使う場合は必ず継承してください。
     * </dl>
     */
    public abstract static class Entry {

        /**
         * True while this entry is linked into a queue. enQueue refuses an entry that is already
         * marked, and deQueue clears the mark so the entry can be queued again.
         */
        private boolean queue = false;
        /**
         * Link to the following entry in the queue; null for the tail.
         */
        private Entry next = null;
    }

    /**
     * キュースレッドのDispatcherが実装すべきインターフェースです。 <dl>
     * <dt>＜使用上の注意点＞</dt>
     * <dd>コンストラクタからの呼び出し時、receiverがnullの場合、NullPointerExceptionが発生します。</dd>
     * </dl>
     */
    public interface Receiver {

        /**
         * Called on the worker thread for each dequeued entry, one at a time, in queue order.
         */
        public void perform(Entry entry);
    }
    /**
     * New entries are accepted only while this is true. After close sets it false, enQueue throws
     * and deQueue returns null once the queue is empty.
     */
    private boolean alive = false;
    /**
     * Set by the first thread to enter run, so that a second thread running the same instance
     * exits at once.
     */
    private boolean single = false;
    /**
     * True while the worker waits in deQueue. enQueue notifies only then, and only when the queue
     * was empty.
     */
    private boolean idle = false;
    /**
     * Head and tail of the linked entries; both are null when the queue is empty.
     */
    private Entry first = null;
    private Entry last = null;
    private final Receiver receiver;
    protected final String name;

    /**
     * キュースレッドを生成して開始します。
     *
     * @param receiver キュースレッドのディスパッチャ
     * @param name スレッド名。スレッドの名前になります。null可
     */
    public QueueThread(Receiver receiver, String name) throws IllegalThreadStateException {
        if (receiver == null) {
            throw new NullPointerException("Receiver is Null");
        }
        this.receiver = receiver;
        final Thread th;
        if (name == null) {
            th = new Thread(this);
            this.name = th.getName();
        } else {
            th = new Thread(this, name);
            this.name = name;
        }
        // alive is set before the thread starts, so enQueue calls made right after construction
        // are accepted even if run has not begun.
        this.alive = true;
        th.start();
    }

    /**
     * キュースレッドにアイテムを追加します。
     *
     * @param entry アイテム
     * @exception IllegalThreadStateException 内部状態が異常な状態
     * @exception IllegalStateException 既にキューに登録されている。
     */
    public final synchronized void enQueue(Entry entry)
            throws IllegalThreadStateException {
        if (!alive) {
            throw new IllegalThreadStateException(
                    "already thread closed: " + name);
        }
        if (DEBUG) {
            System.out.println("enqueue: " + entry);
        }
        if (entry == null) {
            return;
        }
        // An entry can be in only one queue at a time because its next link is shared, so a second
        // enQueue before it is dequeued throws.
        if (entry.queue) {
            throw new IllegalStateException("already into queue: " + entry);
        }
        if (last != null) {
            last.next = entry;
            last = entry;
        } else {
            first = entry;
            last = entry;
            // idle can be true only while the queue is empty, so a notify is needed only on the
            // change from empty to non-empty.
            if (idle) {
                idle = false;
                notify();
            }
        }
        entry.queue = true;
    }

    /**
     * キュースレッドからアイテムを取り出します。
     *
     * @return 次のQueueTask。無い場合null。
     */
    private final synchronized Entry deQueue() {
        if (first == null) {
            if (!alive) {
                return null;
            }
            // wait releases the monitor until enQueue or close notifies, and an interrupt closes
            // the queue. After waking, a false alive with an empty queue returns null, which ends
            // the worker's loop.
            idle = true;
            try {
                wait();
            } catch (InterruptedException ex) {
                close();
            }
            if (!alive) {
                return null;
            }
        }
        final Entry entry = first;
        first = entry.next;
        if (DEBUG) {
            System.out.println("deque: " + entry);
        }
        if (first == null) {
            last = null;
        } else {
            // Unlinks the removed entry so it can be queued again; the tail's next is already
            // null.
            entry.next = null;
        }
        entry.queue = false;
        return entry;
    }

    /**
     * キュースレッドをクローズします。
     */
    public final synchronized void close() {
        if (!alive) {
            return;
        }
        alive = false;
        notifyAll();
    }

    // Runnableの実装
    @Override
    public final void run() {
        // Only the first thread to reach this block claims the instance; alive is set again here.
        synchronized (this) {
            if (single) {
                System.out.println(
                        "Single Instance has Multiple Thread to not run: "
                        + Thread.currentThread().getName());
                return;
            }
            single = true;
            alive = true;
        }
        try {
            // After close, deQueue returns null, and the loop re-tests alive and exits.
            for (; alive;) {
                Entry entry = deQueue();
                if (entry == null) {
                    continue;
                }
                receiver.perform(entry);
            }
        } catch (Throwable ex) {
            // If the Receiver throws, the queue is closed and the remaining entries are still
            // handed to the Receiver. The original throwable is rethrown once the queue is empty.
            System.out.println("closing... : " + name);
            close();
            for (;;) {
                Entry entry = deQueue();
                if (entry == null) {
                    System.out.println("closed: " + name);
                    throw ex;
                }
                receiver.perform(entry);
            }
        }
        // Normal shutdown. close does nothing if already called, and entries queued before close
        // are drained before run returns.
        System.out.println("closing... : " + name);
        close();
        for (;;) {
            Entry entry = deQueue();
            if (entry == null) {
                System.out.println("closed: " + name);
                return;
            }
            receiver.perform(entry);
        }
    }

}
