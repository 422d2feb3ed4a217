/*
 * Holds one window's id and its start and end date and time as text in the formats named above.
 * Nothing here checks or parses the values, so each getter returns exactly what its setter was
 * given.
 */
package com.melsavik.flash.on.call.sms.model;

/**
 * One do-not-disturb window: dates as yyyy-MM-dd, times as h:mm a, and the row id DBHandler
 * reads back.
 */
public class DateTimeModel {

    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String timeFrom;
    private String timeTo;
    private String dateFrom;
    private String dateTo;

    public int getId() {
        return id;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }
}
