/*
 * Declares an empty class with no members of its own.
 */
package mojo;

public class Marker
{
}
