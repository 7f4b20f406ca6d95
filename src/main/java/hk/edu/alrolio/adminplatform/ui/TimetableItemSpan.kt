package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.timetable.WhereResult

// Default content type for list items: none.
private val TimetableItemDefaultContentType: (WhereResult) -> Any? = { null }
