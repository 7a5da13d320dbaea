/*
 * Holds a named, ordered list of child accumulators, either leaf values or nested groups, next to
 * an index from each child name to every position it holds in that list, so several children can
 * share one name. The add methods append through addChild, the lookups read positions from the
 * index, and toString renders the whole tree as JSON. A name with one position becomes a plain
 * value or object, and a name with several becomes an array. Most methods lock the children list,
 * and toJson takes the same kind of lock on each nested group while rendering it.
 */
package com.sollevel.accumulator;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAccumulator extends Accumulator{
    private String name;
    /**
     * Maps a child name to its positions in children, in insertion order; a name absent here is
     * hidden from every lookup and from the JSON, even if its children are still in the list.
     */
    private Map<String, List<Integer>> indexByName = new HashMap<>();
    private List<Accumulator> children;

    public GroupAccumulator(String name) {
        super();
        this.name = name;
        children = new ArrayList<>();
    }

    /**
     * Picks the value to write for a leaf: when the object value is the Integer -999999999, which
     * a leaf built from a String keeps by default, the string value is used instead; any other
     * object value is written as it is.
     */
    private Object resolveValue(final LeafAccumulator accumulator) {
        Object result = null;
        if (accumulator.getObjectValue() instanceof Integer) {
            if (((Integer)accumulator.getObjectValue()).equals(Integer.valueOf(-999999999))) {
                result = accumulator.getValue();
            } else {
                result = accumulator.getObjectValue();
            }
        } else {
            result = accumulator.getObjectValue();
        }
        return result;
    }

    /**
     * Builds this group's JSON body by walking children in order and looking up each child's name
     * in the index; it runs with this group's children lock already held by toString or by a
     * parent's toJson.
     */
    private JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            List<Integer> visited = new ArrayList<>();
            for (Accumulator accumulator : children) {
                List<Integer> indices = indexByName.get(accumulator.getName());
                if (indices == null) {
                    // removed by name: the entry stays in children but is not written
                    continue;
                }
                // With a single position the child being iterated is written directly under its
                // name; JSONObject.put replaces an earlier key, so a later child with the same
                // name wins.
                if (indices.size() == 1) {
                    if (accumulator instanceof LeafAccumulator) {
                        object.put(accumulator.getName(), resolveValue((LeafAccumulator)accumulator));
                    } else if (accumulator instanceof GroupAccumulator) {
                        GroupAccumulator group = (GroupAccumulator)accumulator;
                        synchronized (group.children) {
                            object.put(accumulator.getName(), group.toJson());
                        }
                    }
                } else {
                    // For a shared name, the first child met collects all its positions into one
                    // array; for example, positions [0, 2] for "dns" give [value0, value2], and
                    // visited makes the child at 2 add nothing when it is reached.
                    JSONArray array = new JSONArray();
                    String name = "";
                    for (Integer index : indices) {
                        if (!visited.contains(index)) {
                            Accumulator a = children.get(index);
                            if (a != null) {
                                name = a.getName();
                                if (a instanceof LeafAccumulator) {
                                    array.put(resolveValue((LeafAccumulator)a));
                                }
                                else if (a instanceof GroupAccumulator) {
                                    GroupAccumulator group = (GroupAccumulator)a;
                                    synchronized (group.children) {
                                        array.put(group.toJson());
                                    }
                                }
                            }
                            visited.add(index);
                        }
                    }
                    // An empty array means every position was already written, so the key set at
                    // the first occurrence is kept.
                    if (array.length() > 0) {
                        object.put(name, array);
                    }
                } 
            }
        } catch (JSONException e) {
            Log.e("OMAccumulator", e.getMessage());
        }
        return object;
    }

    /**
     * Appends the child and records the position it now holds, which is the list size before the
     * append; for example, adding "ssid" twice to an empty group gives {"ssid": [0, 1]}.
     */
    private void addChild(Accumulator child) {
        synchronized (children){
            if (indexByName.containsKey(child.getName())) {
                if (children.size() == 0) {
                    indexByName.get(child.getName()).add(0);
                } else {
                    indexByName.get(child.getName()).add(children.size()); 
                }
                children.add(child);
            } else {
                List<Integer> list = new ArrayList<>();
                list.add(children.size());
                indexByName.put(child.getName(), list);
                children.add(child);
            }
        }
    }

    public void addAccumulator(GroupAccumulator child) {
        addChild(child);
    }

    public void addLeafAccumulator(LeafAccumulator child){
        addChild(child);
    }

    /**
     * Clones each child and copies each position list into a new list, so later adds to this group
     * do not change the copy's children or index.
     */
    @Override
    public GroupAccumulator clone() {
        synchronized (children) {
            GroupAccumulator clone = new GroupAccumulator(name);
            for (Accumulator child : children) {
                clone.children.add(child.clone());
            }
            for (Map.Entry<String, List<Integer>> entry : indexByName.entrySet()) {
                List<Integer> list = new ArrayList<>();
                for (Integer i : entry.getValue()) {
                    list.add(i);
                }
                clone.indexByName.put(entry.getKey(), list);
            }
            return clone;
        }
    }
    
    /**
     * Returns the first group under this name and skips leaves; it returns null when the name is
     * not indexed or only leaves hold it.
     */
    public GroupAccumulator getAccumulator(String name) {
        synchronized (children) {
            List<Integer> indices = indexByName.get(name);
            if (indices == null) {
                return null;
            }
            for (Integer i : indices) {
                if (children.get(i) instanceof GroupAccumulator) {
                    return (GroupAccumulator)children.get(i);
                }
            }
            return null;
        }
    }

    /**
     * Returns every child under the name cast to GroupAccumulator, in insertion order, or null
     * when the name is not indexed; each of those positions must hold a group, or the cast throws
     * ClassCastException.
     */
    public List<GroupAccumulator> getAllAccumulators(String name) {
        synchronized (children) {
            List<Integer> indices = indexByName.get(name);
            List<GroupAccumulator> list = null;
            if (indices == null) {
                return null;
            } else {
                list = new ArrayList<GroupAccumulator>();
            }
            for (Integer i : indices) {
                list.add((GroupAccumulator) children.get(i)); 
            }
            return list;
        }
    }

    /**
     * Returns the string value of every child under the name, in insertion order, or null when the
     * name is not indexed; each of those positions must hold a leaf for the cast to succeed.
     */
    public List<String> getAllValues(String name) {
        synchronized (children) {
            List<Integer> indices = indexByName.get(name);
            List<String> values = null;
            if (indices == null) {
                return null;
            } else {
                values = new ArrayList<String>();
            }
            for (Integer i : indices) {
                values.add(((LeafAccumulator)children.get(i)).getValue());
            }
            return values;
        }
    }

    /**
     * Returns the backing list itself rather than a copy, and takes no lock.
     */
    public List<Accumulator> getList() {
        return children;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the string value of the first leaf under the name; a leaf built with an object value
     * gives null here, as does an unknown name.
     */
    public String getValue(String name) {
        synchronized (children) {
            List<Integer> indices = indexByName.get(name);
            if (indices == null) {
                return null;
            }
            for (Integer i : indices) {
                if (children.get(i) instanceof LeafAccumulator) {
                    return ((LeafAccumulator)children.get(i)).getValue();
                }
            }
            return null;
        }
    }

    /**
     * True when at least one child under the name is a group; leaves alone give false.
     */
    public boolean hasChildAccumulator(String name) {
        synchronized (children) {
            List<Integer> indices = indexByName.get(name);
            if (indices == null) {
                return false;
            }
            for (Integer i : indices) {
                if (children.get(i) instanceof GroupAccumulator) {
                    return true;
                }
            }
            return false;
        }
    }

    public void removeAccumulator(String name) {
        synchronized (children) {
            // only the name index is removed; the children list keeps its entries
            indexByName.remove(name);
        }
    }

    /**
     * Wraps the body from toJson in an object keyed by this group's name, such as
     * {"ConnectionInfo": {...}}, and holds the children lock so the list and the index are read
     * together.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        synchronized (children) {
            try {
                object.put(name, toJson());
            } catch (JSONException e) {
                Log.e("OMAccumulator", e.getMessage());
            }
        }
        return object.toString();
    }
    
    /**
     * Drops the name from the index and then appends the new leaf, so lookups and JSON see only
     * this leaf, while earlier children with the name stay in the list.
     */
    public void updateLeafAccumulator(LeafAccumulator accumulator) {
        removeAccumulator(accumulator.getName());
        addChild(accumulator);
    }

    /**
     * Replaces the first leaf under the key with a new string leaf at the same position, so the
     * index needs no change; it does nothing when the key is unknown or only groups hold it.
     */
    public void updateValue(String key, String value) {
        synchronized (children) {
            List<Integer> indices = indexByName.get(key);
            if (indices == null) {
                return;
            }
            for (Integer i : indices) {
                if (children.get(i) instanceof LeafAccumulator) {
                    children.set(i, new LeafAccumulator(key, value));
                    return;
                }
            }
        } 
    }
}
