package app.image;

/**
 * Marker type for write access.
 *
 */
interface WriteHandler {
	
}  // WriteHandler
