package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The reader of the report's reply: each reply replaces the last one, since the adapter adds up a day's entries. */
public class InformeReaderTest {
    private static final String DAY = "<dia><fecha>2025-03-03</fecha><acumulado>%d</acumulado></dia>";

    @Test
    public void aReplyReplacesTheLastAndAFailedOneLeavesNothing() {
        CommonUtils.parsearRegistros("<registro><error>0</error><entrada><tipo>fichaje</tipo><id>1</id>"
                + "<momento>2025-03-03 08:00:00</momento><activo>t</activo></entrada>"
                + String.format(DAY, 14400) + "</registro>");
        CommonUtils.parsearRegistros("<registro><error>0</error>" + String.format(DAY, 3600) + "</registro>");

        assertEquals(0, CommonUtils.fichajesRegistrados.size());
        assertEquals(1, CommonUtils.listaAcumulados.size());
        assertEquals(3600, CommonUtils.listaAcumulados.get(0).total);
        // no descanso or horas_establecidas asked: the day has no rest and no expected hours
        assertTrue(CommonUtils.listaDescansos.isEmpty() && CommonUtils.listaHorasEstablecidas.isEmpty());

        CommonUtils.parsearRegistros("<registro><error>1</error");
        assertTrue(CommonUtils.listaAcumulados.isEmpty());
    }
}
