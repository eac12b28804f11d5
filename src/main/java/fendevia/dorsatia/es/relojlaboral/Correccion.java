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
     * @param group Grupo al que pertenece la corrección.
     * @param code Código relacionado con la corrección.
     * @param label Etiqueta descriptiva de la corrección.
     */
    Correccion(String group, String code, String label) {
        this.texto = group;
        this.nombreQuienCorrige = label;
        this.nuevoMomento = code;
    }

    /**
     * Construye un objeto Correccion vacío. 
     */
    Correccion() {

    }
}
