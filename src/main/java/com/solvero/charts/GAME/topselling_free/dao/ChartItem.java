/*
 * Turns chart JSON into ChartItem objects and tells chart entries from sponsored ones by their
 * type field. The JSON is an array of six-element arrays, as built by ChartsApi.
 */
package com.solvero.charts.GAME.topselling_free.dao;

import com.solvero.charts.GAME.topselling_free.store.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class ChartItem {

    public int rank;
    public String title;
    public String developer;
    public String packageName;
    public String type;
    public String iconUrl;
    public double rating;

    /**
     * Each inner array is read by position: package, icon URL, title, developer, rating, type.
     * Rank is the 1-based position, so the third entry gets rank 3. A single malformed entry
     * discards the whole result and returns an empty, immutable list.
     */
    public static List<ChartItem> parseChartsJson(String chartJson) {
        List<ChartItem> chartItemsList = new ArrayList<>();
        JSONArray jsonArrayOuter;
        try {
            jsonArrayOuter = new JSONArray(chartJson);
            for (int i = 0; i < jsonArrayOuter.length(); i++) {
                JSONArray jsonArray = jsonArrayOuter.getJSONArray(i);
                ChartItem chartItem = new ChartItem();
                chartItem.packageName = jsonArray.getString(0);
                chartItem.iconUrl = jsonArray.getString(1);
                chartItem.title = jsonArray.getString(2);
                chartItem.developer = jsonArray.getString(3);
                chartItem.rating = jsonArray.getDouble(4);
                chartItem.type = jsonArray.getString(5);
                chartItem.rank = i + 1;
                chartItemsList.add(chartItem);
            }
        } catch (JSONException e) {
            Timber.e(e, "Failed to parse chartJson "
                    + chartJson);
            chartItemsList = Collections.emptyList();
        }
        return chartItemsList;
    }

    /**
     * An item counts as sponsored when its type is missing or differs from
     * Constants.TYPE_CHART_APP.
     */
    public boolean isSponsored() {
        return type == null || !type.equals(Constants.TYPE_CHART_APP);
    }
}
