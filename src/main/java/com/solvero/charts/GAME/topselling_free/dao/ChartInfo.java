/*
 * Describes one chart: category and chart build its store URL, chartKey identifies it to the
 * sponsored-apps service, and totalApps caps how many apps are fetched.
 */
package com.solvero.charts.GAME.topselling_free.dao;

public class ChartInfo {

    public int id;
    public String category;
    public String chart;
    public String chartKey;
    public int totalApps;

    public String getCategory() {
        return category;
    }

    public String getChart() {
        return chart;
    }

    public String getChartKey() {
        return chartKey;
    }

    public int getTotalApps() {
        return totalApps;
    }

    public int getId() {
        return id;
    }
}
