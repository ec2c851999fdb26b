package es.lorvevio.buzoneo.ui

/**
 * 5_000 ms means map data refreshes every five seconds.
 */
private const val MAP_REFRESH_INTERVAL_MS = 5_000L
private const val REPORT_CHANNEL_ID = "ig1_report_downloads"
private const val REPORT_NOTIFICATION_ID = 3101
