/*
 * Keeps a thread-safe multimap from header names to values that stores every value added for a
 * name in insertion order, and hands out read-only snapshots that later additions do not change.
 */
package com.sollevel.http2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 
 * Headers for http2 requests and responses
 *
 */
public class HttpHeaders implements Serializable {
    
    private final ConcurrentMap<String, List<String>> headers = new ConcurrentHashMap<String, List<String>>();

    public HttpHeaders() {
    }

    /**
     * Synchronized so the get-then-put pair cannot create two lists for one name; names are
     * case-sensitive, so "Accept" and "accept" become separate entries.
     */
    public synchronized void addHeader(String name, String value) {
        List<String> list = headers.get(name);

        if (list != null) {
            list.add(value);
        } else {
            list = new ArrayList<String>();

            list.add(value);
            headers.put(name, list);
        }
    }

    /**
     * Copies each list before wrapping it, so callers cannot change the stored lists and do not
     * see values added afterwards.
     */
    public synchronized Map<String, List<String>> getHeaders() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            List<String> list = new ArrayList<String>();

            list.addAll(entry.getValue());
            map.put(entry.getKey(), Collections.unmodifiableList(list));
        }

        return Collections.unmodifiableMap(map);
    }

    @Override
    public synchronized String toString() {
        StringBuffer str = new StringBuffer();

        // Emits one name=value line per value, so two values for one name give two lines; entry
        // order follows the HashMap and is unspecified.
        for (Map.Entry<String, List<String>> entry : getHeaders().entrySet()) {
            for (String value : entry.getValue()) {
                str.append(entry.getKey() + '=' + value + '\n');
            }
        }

        return str.toString();
    }
}
