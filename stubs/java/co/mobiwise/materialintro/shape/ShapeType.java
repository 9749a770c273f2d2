/*
 * Stand-in for the MaterialIntroView library (co.mobiwise.materialintro), which no registry serves:
 * only the members the app calls, written from its callers.
 */
package co.mobiwise.materialintro.shape;

/**
 * The shape of the mark drawn around the target.
 */
public enum ShapeType {
    CIRCLE, RECTANGLE
}
