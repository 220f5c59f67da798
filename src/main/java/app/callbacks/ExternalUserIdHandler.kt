package app.callbacks

// The completion handler given with the external user id.
class ExternalUserIdHandler(variant: Int)
