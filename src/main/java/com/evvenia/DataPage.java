/*
 * Holds one screen's four DataField slots together with the RunInfo they read from, and answers
 * title, units and value queries by slot number. Out-of-range slot numbers get placeholders
 * instead of exceptions. The metric flag is pushed down into every field, and newly set fields
 * inherit it.
 */
package com.evvenia;

// Represents a collection of fields of the current SensorData and RunInfo
// while running
public class DataPage {
    private static final int FIELD_COUNT = 4;
    
    // Database row ID
    private long mId;
    
    // Are units displayed in metric?
    private boolean mMetric;
    
    // Run data to get current runData and display for each field
    private RunInfo mRunInfo;
    
    // Data fields (FIELD_COUNT per page)
    private DataField[] mFields = new DataField[FIELD_COUNT];
    
    /**
     * mMetric is still false here, so fields start out imperial until setMetric is called.
     */
    public DataPage() {
        for (int i = 0; i < mFields.length; ++i) {
            mFields[i] = new DataField(DataField.FIELD_EMPTY, mMetric);
        }
    }
    
    public long getId() {
        return mId;
    }
    
    public void setId(long id) {
        mId = id;
    }
    
    /**
     * An out-of-range slot returns a fresh empty field that is not stored, so changing it does not
     * affect the page.
     */
    public DataField getField(int fieldNumber) {
        if (fieldNumber < 0 || fieldNumber >= mFields.length)
            return new DataField(DataField.FIELD_EMPTY, mMetric);
        return mFields[fieldNumber];
    }
    
    public String getTitle(int fieldNumber) {
        if (fieldNumber < 0 || fieldNumber >= mFields.length)
            return "<missing>";
        return mFields[fieldNumber].getTitle();
    }
    
    /**
     * For example, a metric distance field gives "Distance (km)", while a duration field stays
     * plain "Time".
     */
    public String getTitleWithUnits(int fieldNumber) {
        if (fieldNumber < 0 || fieldNumber >= mFields.length)
            return "<missing>";
        String title = mFields[fieldNumber].getTitle();
        String units = mFields[fieldNumber].getUnits();
        if (!units.isEmpty())
            title += " (" + units + ")";
        return title;
    }
    
    /**
     * setRunInfo must have been called before this for any non-empty field, because the field
     * dereferences the RunInfo.
     */
    public String getDisplayValue(int fieldNumber) {
        if (fieldNumber < 0 || fieldNumber >= mFields.length)
            return "<missing>";
        return mFields[fieldNumber].getDisplayValue(mRunInfo);
    }
    
    /**
     * A null RunInfo is replaced by RunInfo.empty() so that later display calls have an object to
     * read.
     */
    public void setRunInfo(RunInfo runInfo) {
        if (runInfo == null)
            mRunInfo = RunInfo.empty();
        else
            mRunInfo = runInfo;
    }
    
    /**
     * Each setter replaces the slot with a new DataField that uses the page's current metric
     * setting.
     */
    public void setField1(int fieldId) {
        mFields[0] = new DataField(fieldId, mMetric);
    }
    
    public void setField2(int fieldId) {
        mFields[1] = new DataField(fieldId, mMetric);
    }
    
    public void setField3(int fieldId) {
        mFields[2] = new DataField(fieldId, mMetric);
    }
    
    public void setField4(int fieldId) {
        mFields[3] = new DataField(fieldId, mMetric);
    }
    
    public boolean isMetric() {
        return mMetric;
    }
    
    public void setMetric(boolean metric) {
        mMetric = metric;
        for (int i = 0; i < mFields.length; ++i) {
            mFields[i].setMetric(metric);
        }
    }
}
