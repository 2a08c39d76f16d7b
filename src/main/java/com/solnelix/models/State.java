/*
 * Serializable record pairing a state name with a list of City objects.
 */
package com.solnelix.models;

import java.io.Serializable;
import java.util.List;

public class State implements Serializable
{

    private static final long serialVersionUID = 205924155640086258L;
	private String state;
	private List <City> cities;

}
