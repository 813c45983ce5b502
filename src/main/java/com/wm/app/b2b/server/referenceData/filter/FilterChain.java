package com.wm.app.b2b.server.referenceData.filter;

import com.wm.data.IData;
import com.wm.util.ValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * The FilterChain class holds a chain (array) of Filters.
 * Filters can be thought of as having an implicit AND between them. 
 * Only the documents that pass all the filters are returned.
 * 
 * This class also has static utility methods that are
 * useful for filtering a set of documents based on a filter chain.
 *
 */
public class FilterChain implements Filter {

    /**
     * Null or empty means no restriction, so every document passes.
     */
    private Filter[] filterCriteria;
    
    private FilterChain(Filter[] filterCriteria) {
        this.filterCriteria = filterCriteria;
    }
    
    public boolean doFilter(IData dataToFilter) throws ValidationException {
        if (filterCriteria == null || filterCriteria.length == 0) {
            return true;
        }
        
        // Stops at the first filter that fails (implicit AND), so later filters are not evaluated.
        for (Filter oneFilter : filterCriteria) {
            if (!oneFilter.doFilter(dataToFilter)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * This method takes an array of IData documents and an array of Filter objects and returns a filtered array of IData documents.
     * The array of Filter objects has an implicit AND between them.
     */
    public static IData[] filterData(IData[] inputDataArray, Filter[] filterCriteria) throws ValidationException {
        // With no input or no filters, the same array is returned, not a copy; null input gives
        // null.
        if (inputDataArray == null || inputDataArray.length == 0 || 
                filterCriteria == null || filterCriteria.length == 0) {
            return inputDataArray;
        }

        List<IData> filteredList = new ArrayList<IData>();
        FilterChain filterChain = new FilterChain(filterCriteria);

        for (IData currentData : inputDataArray) {
            if (filterChain.doFilter(currentData)) {
                filteredList.add(currentData);
            }
        }
        return filteredList.toArray(new IData[filteredList.size()]);
    }

    /**
     * This method takes an array of match critieria in IData form, and returns an array of Filter objects.
     * Each FilterCriteria object knows how to apply itself to documents. 
     */
    public static FilterCriteria[] getFilterCriteriaArray(IData[] inputArray) throws ValidationException {
        if (inputArray != null) {
            int len = inputArray.length;
            FilterCriteria[] filterCriteriaArray = new FilterCriteria[len];
            for (int i = 0; i < len; i++) {
                filterCriteriaArray[i] = new FilterCriteria();
                // The prefix, for example "matchCriteria[2].", makes validation messages name the
                // failing entry.
                filterCriteriaArray[i].setIData(inputArray[i], "matchCriteria" + "[" + i + "].");
            }
            return filterCriteriaArray;
        }
        // Null input gives null, which filterData treats as no filtering.
        return null;
    }
}
