/*
 * Declares the compareTo used to order players, taking another Comparable rather than Object.
 */
package client.framework.models;

public interface Comparable {

    int compareTo (Comparable o) ;

}
