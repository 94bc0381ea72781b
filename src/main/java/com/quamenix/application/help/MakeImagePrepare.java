/*
 * Empty class with no fields or methods; it carries no state.
 */
package com.quamenix.application.help;

public class MakeImagePrepare {
}
