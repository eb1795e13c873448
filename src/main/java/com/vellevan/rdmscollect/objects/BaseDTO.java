/*
 * Empty abstract supertype that the DTO classes extend; it adds no fields or behaviour.
 */
package com.vellevan.rdmscollect.objects;

public abstract class BaseDTO {
}
