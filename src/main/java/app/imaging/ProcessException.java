/*
 * A checked exception with no members beyond those of Exception.
 */
package app.imaging;

class ProcessException extends Exception
{
};
