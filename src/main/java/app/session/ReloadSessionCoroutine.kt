package app.session

import repository.SessionRepository

/// Reload the session
suspend fun LoginFragment.reloadSession() =

	SessionRepository.fetchSession(interstitialAd, reload = true)
