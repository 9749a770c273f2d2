/*
 * Stand-in for the MaterialIntroView library (co.mobiwise.materialintro), which no registry serves:
 * only the members the app calls, written from its callers.
 */
package co.mobiwise.materialintro.shape;

/**
 * Where on the target the mark sits; CENTER centres it on the target.
 */
public enum FocusGravity {
    CENTER
}
