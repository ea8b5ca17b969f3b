/*
 * Holds a line segment between two points and gives its slope. Equality ignores direction, so a
 * segment and its reverse compare equal and hash alike.
 */
package br.com.eltara.beans;

public class Segment {
    public Ponto start, end;

    public Segment(Ponto a, Ponto b) {
        start = a;
        end = b;
    }

    public float slope() {
        return (end.getY() - start.getY())/(end.getX() - start.getX());
    }

    @Override
    public boolean equals(Object obj) {
        Segment s = (Segment) obj;
        return (s.start.equals(start) || s.start.equals(end)) && (s.end.equals(start) || s.end.equals(end));
    }

    @Override
    public int hashCode() {
        // The same in either direction, as equals is.
        return start.hashCode() + end.hashCode();
    }
}
