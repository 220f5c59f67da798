package app.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.previewer.util.setLoadingVisible
import messages.SessionEvent
import org.greenrobot.eventbus.EventBus
import tasks.PageRunnable
import repository.SessionRepository
import ads.LoginSession

///  Init the session
internal suspend fun LoginFragment.initSession(mustClearLocalDb: Boolean) {

	// Runs on IO; the result replaces session even when it is null.
	session =
		withContext(Dispatchers.IO) { SessionRepository.fetchSession(session) }

	if (session != null) {

		// onSessionReady runs in both branches; only the loading step differs.
		if (! mustClearLocalDb) {
			activity?.setLoadingVisible(true)
		}
		else { activity?.runOnUiThread(PageRunnable(this, 4)) }

		onSessionReady()
	}
	else { EventBus.getDefault().post(SessionEvent(null, 3)) }
}
