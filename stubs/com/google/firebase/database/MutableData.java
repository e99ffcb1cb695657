package com.google.firebase.database;

/** Stand-in (see FirebaseDatabase): the value a transaction reads and may replace. */
public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.fromTree(value, valueType);
    }

    public void setValue(Object value) {
        this.value = Values.toTree(value);
    }
}
