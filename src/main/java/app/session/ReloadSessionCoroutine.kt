package app.session

import repository.SessionRepository

/// Reload the session
suspend fun LoginFragment.reloadSession() =

	SessionRepository.fetchSession(session, reload = true)
