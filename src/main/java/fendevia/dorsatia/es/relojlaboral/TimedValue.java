/*
 * Pairs a text with a long time; both keep defaults until set.
 */
package fendevia.dorsatia.es.relojlaboral;

class TimedValue {
    String text;
    long time;
}
