package com.braberix.api;

/**
 * One field to build: its rule and its value. mandatory tells whether the request needs the field;
 * the builder writes each field it is given either way.
 */
class BuildingRule {

    private final ParsingRule rule;
    private final Object data;

    BuildingRule(ParsingRule rule, Object data, boolean mandatory) {
        this.rule = rule;
        this.data = data;
    }

    ParsingRule getRule() {
        return rule;
    }

    Object getData() {
        return data;
    }
}
