/*
 * Service kinds whose toString returns a display title; Electric is the only constant.
 */
package com.norritec.d8.soa.test;

public enum ServiceType {
    Electric("Electric");
    
    private final String title;
    
    private ServiceType(String title) {
        this.title = title;
    }
    
    public String toString() {
        return this.title;
    }
}
