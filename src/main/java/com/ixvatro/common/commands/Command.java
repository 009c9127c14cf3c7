package com.ixvatro.common.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * A named command with parameters, sent by a page to its controller (e.g. "SHOW_LOWER_PAGE").
 */
public class Command {

    private final String name;
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }
}
