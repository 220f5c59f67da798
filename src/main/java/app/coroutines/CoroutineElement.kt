package app.coroutines

typealias CoroutineElement = kotlinx.coroutines.CoroutineDispatcher
