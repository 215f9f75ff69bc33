package com.braberix.api;

/**
 * One field to build: its rule and its value. mandatory tells whether the request needs the field.
 */
class BuildingRule {

    private final ParsingRule rule;
    private final Object data;
    private final boolean mandatory;

    BuildingRule(ParsingRule rule, Object data, boolean mandatory) {
        this.rule = rule;
        this.data = data;
        this.mandatory = mandatory;
    }

    ParsingRule getRule() {
        return rule;
    }

    Object getData() {
        return data;
    }
}
