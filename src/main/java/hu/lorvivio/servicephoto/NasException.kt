package hu.lorvivio.servicephoto

/** NAS-művelet hibája. */
class NasException(message: String) : Exception(message)
