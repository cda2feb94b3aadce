package net.galnelia.util.rest.client;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;

/**
 * Reads the JSON objects of a stream one at a time, as the caller iterates: a top-level object,
 * each object of a top-level array, or several top-level objects in a row. Each object is bound
 * with the given mapper. For a Map type every value is a String: a scalar as its text, null as
 * null, a nested object or array as its JSON text. The parser, and with it the stream, is closed
 * once the last object has been read. An IOException is rethrown unchecked.
 */
public class JsonObjectIterator<T> implements Iterator<T> {
    private Class<?> type;
    private ObjectMapper mapper;
    private JsonParser parser;
    private int rowCount;
    private T next;
    private boolean nextRead;

    public JsonObjectIterator(Class<?> type, ObjectMapper mapper, JsonParser parser) {
        this(type, mapper, parser, -1);
    }

    public JsonObjectIterator(Class<?> type, ObjectMapper mapper, JsonParser parser, int rowCount) {
        this.type = type;
        this.mapper = mapper;
        this.parser = parser;
        this.rowCount = rowCount;
    }

    /**
     * The row count handed in, from X-RowCount; -1 when unknown.
     */
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public boolean hasNext() {
        if (!nextRead) {
            next = read();
            nextRead = true;
        }
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        nextRead = false;
        return next;
    }

    /**
     * Skips to the next object and binds it. At the end of the stream the parser is closed and
     * null returned.
     */
    @SuppressWarnings("unchecked")
    protected T read() {
        try {
            JsonToken token;
            while ((token = parser.nextToken()) != null) {
                if (token != JsonToken.START_OBJECT) {
                    continue;
                }
                if (!Map.class.isAssignableFrom(type)) {
                    return (T) mapper.readValue(parser, type);
                }
                JsonNode node = mapper.readTree(parser);
                Map<String, String> map = new LinkedHashMap<>();
                for (Entry<String, JsonNode> field: node.properties()) {
                    JsonNode value = field.getValue();
                    if (value.isNull()) {
                        map.put(field.getKey(), null);
                    } else if (value.isValueNode()) {
                        map.put(field.getKey(), value.asText());
                    } else {
                        map.put(field.getKey(), mapper.writeValueAsString(value));
                    }
                }
                return (T) map;
            }
            parser.close();
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
