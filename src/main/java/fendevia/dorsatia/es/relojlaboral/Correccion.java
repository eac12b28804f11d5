package fendevia.dorsatia.es.relojlaboral;

/**
 * Representa una corrección de horario laboral con información relacionada.
 */
public class Correccion {
    /**
     * All fields are package-private and set directly; the empty constructor leaves every field
     * null.
     */
    String texto;
    String nombreQuienCorrige;
    String viejoMomento;
    String nuevoMomento;
    String quienCorrige;
    String tipoFichaje;
    String nuevoMomentoUtc;
    String viejoMomentoUtc;

    /**
     * Construye un objeto Correccion con la información proporcionada.
     *
     * @param texto Texto de la corrección.
     * @param nuevoMomento Nuevo momento del fichaje.
     * @param nombreQuienCorrige Nombre de quien corrige.
     */
    Correccion(String texto, String nuevoMomento, String nombreQuienCorrige) {
        this.texto = texto;
        this.nombreQuienCorrige = nombreQuienCorrige;
        this.nuevoMomento = nuevoMomento;
    }

    /**
     * Construye un objeto Correccion vacío. 
     */
    Correccion() {

    }
}
