/*
 * Thread-safe counter whose increments each return a distinct value, starting at 1.
 */
package app.api;

class Counter {
    int count = 0;
    Object lock = new Object();

    public int incrementAndGet() {
        synchronized (lock) {
            return ++count;
        }
    }
}
