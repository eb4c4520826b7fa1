/*
 * Callback reporting that the point with the given id moved to new coordinates.
 */
package com.cydelor.challenge.base;

/**
 * PointListener
 */
public interface PointListener {

    public void onPointChanged(int id, float xPos, float yPos);
}
