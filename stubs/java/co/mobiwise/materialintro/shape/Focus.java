/*
 * Stand-in for the MaterialIntroView library (co.mobiwise.materialintro), which no registry serves:
 * only the members the app calls, written from its callers.
 */
package co.mobiwise.materialintro.shape;

/**
 * How large the mark around the target is; MINIMUM hugs the target with a small margin.
 */
public enum Focus {
    MINIMUM
}
