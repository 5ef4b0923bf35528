/*
 * Carries the outcome of a data refresh: the AppData in use, which kinds of content changed, and
 * the before and after last-updated stamps, or else the authorization failure that stopped it. One
 * constructor takes the timestamps and the other takes the exception. The change flags start false
 * and can only be set through the protected setters, so code outside the package or a subclass can
 * only read them. Callers should check isHttpAuthorizationFailed before relying on the flags or
 * timestamps.
 */
package com.miretra.mea2.models;

public class DataUpdateResult
{
	private AppData appData;
	private HttpNotAuthorizedException notAuthorizedException;
	
	private boolean festivalChanged;
	private boolean buttonsChanged;
	private boolean eventsChanged;
	private boolean pagesChanged;
	private boolean bannersChanged;
    private boolean mediasChanged;
    private boolean alertsChanged;

    private long oldLastUpdated;
    private long newLastUpdated;

    public DataUpdateResult(AppData appData, long oldLastUpdated, long newLastUpdated)
    {
        this.appData = appData;
        this.oldLastUpdated = oldLastUpdated;
        this.newLastUpdated = newLastUpdated;
    }

    /**
     * In this form both last-updated stamps stay 0 and every change flag stays false; passing a
     * null exception would make isHttpAuthorizationFailed report false.
     */
    public DataUpdateResult(HttpNotAuthorizedException exception, AppData appData)
    {
        notAuthorizedException = exception;
        this.appData = appData;
    }

    public boolean isHttpAuthorizationFailed()
    {
        return notAuthorizedException != null;
    }

    public AppData getAppData()
    {
        return appData;
    }

    public boolean isFestivalChanged()
	{
		return festivalChanged;
	}

	protected void setFestivalChanged(boolean festivalChanged)
	{
		this.festivalChanged = festivalChanged;
	}

	public boolean isButtonsChanged()
	{
		return buttonsChanged;
	}

	protected void setButtonsChanged(boolean buttonsChanged)
	{
		this.buttonsChanged = buttonsChanged;
	}

	public boolean isEventsChanged()
	{
		return eventsChanged;
	}

	protected void setEventsChanged(boolean eventsChanged)
	{
		this.eventsChanged = eventsChanged;
	}

	public boolean isPagesChanged()
	{
		return pagesChanged;
	}

	protected void setPagesChanged(boolean pagesChanged)
	{
		this.pagesChanged = pagesChanged;
	}

    public long getOldLastUpdated()
    {
        return oldLastUpdated;
    }

    public long getNewLastUpdated()
    {
        return newLastUpdated;
    }

    public boolean isBannersChanged()
	{
		return bannersChanged;
	}

	protected void setBannersChanged(boolean bannersChanged)
	{
		this.bannersChanged = bannersChanged;
	}

    public boolean isMediasChanged()
    {
        return mediasChanged;
    }

    protected void setMediasChanged(boolean mediasChanged)
    {
        this.mediasChanged = mediasChanged;
    }

    public boolean isAlertsChanged()
    {
        return alertsChanged;
    }

    protected void setAlertsChanged(boolean value)
    {
        this.alertsChanged = value;
    }

    public HttpNotAuthorizedException getNotAuthorizationException()
    {
        return this.notAuthorizedException;
    }
}
