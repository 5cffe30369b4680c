// Stands in for the com.pj shop platform's PluginAdapter.
package com.pj.plugin;

/**
 * The base of a plug-in, known by its id.
 */
public class PluginAdapter {

    private final String id;

    public PluginAdapter(String id) {
        this.id = id;
    }

}
