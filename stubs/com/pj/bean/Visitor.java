// Stands in for the com.pj shop platform's Visitor.
package com.pj.bean;

/**
 * A visitor of the shop.
 */
public class Visitor {
}
