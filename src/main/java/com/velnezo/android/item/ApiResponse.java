package com.velnezo.android.item;

import java.util.ArrayList;
import java.util.List;

/*This class is used to convert the backend's answer to an object: a code, a message and name/value pairs*/

public class ApiResponse {
    private int code;
    private String message;
    private List<Value> values = new ArrayList<>();

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<Value> getValues() {
        return values;
    }

    public static class Value {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
