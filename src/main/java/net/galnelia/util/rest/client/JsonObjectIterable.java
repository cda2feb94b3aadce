package net.galnelia.util.rest.client;

/**
 * Iterable over the one JsonObjectIterator it is given, so a for-each loop reads the objects of a
 * response lazily. iterator() returns that same iterator, which also gives the row count.
 */
public class JsonObjectIterable<T> implements Iterable<T> {
    private JsonObjectIterator<T> iterator;

    public JsonObjectIterable(JsonObjectIterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public JsonObjectIterator<T> iterator() {
        return iterator;
    }
}
