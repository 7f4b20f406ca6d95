package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Extends AndroidViewModel to reach the Application context across configuration changes.
 */
class AppViewModel(application: Application) : AndroidViewModel(application)
