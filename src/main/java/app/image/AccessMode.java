package app.image;

/**
 * Storage access constants
 *
 */
interface AccessMode {

	int
		_none = 200,
		_read = 201,
		_write = 202;
	
}
