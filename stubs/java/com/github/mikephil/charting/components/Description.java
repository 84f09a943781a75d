package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (the chart library is not served here): the chart's
 * description label. The stand-in's charts have no description text, so it only keeps whether it
 * is enabled.
 */
public class Description extends ComponentBase {
}
