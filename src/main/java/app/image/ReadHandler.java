package app.image;

/**
 * Marker type for read access.
 *
 */
interface ReadHandler {
	
}  // ReadHandler
