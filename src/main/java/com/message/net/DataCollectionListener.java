package com.message.net;

/**
 * Results of the data collection requests (add and select).
 */
public interface DataCollectionListener {
	public boolean DataCollectionResultCome(String kid, int result, String text);

	public boolean DataCollectionClassificationCome(String kid, int result, String text);

	public boolean DataCollectionDataCome(String kid, int result, String text);
}
