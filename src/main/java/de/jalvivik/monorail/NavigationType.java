/*
 * Three kinds of page navigation: reload, go back and go forward.
 */
package de.jalvivik.monorail;

enum NavigationType
{
	RELOAD,
	BACK,
	FORWARD;
}
