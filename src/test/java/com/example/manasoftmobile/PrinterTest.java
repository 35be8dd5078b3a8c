/*
 * Opens sale 10 with three products and three printers and checks the print button: with nothing
 * selected it offers only Caixa and writes a whole-sale print command to execute, and with rows
 * selected it offers Bar and Cozinha and writes a command for just those rows.
 */
package com.example.manasoftmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrinterTest extends Base {

    /**
     * Fails unless the newest dialog lists exactly these names in this order, then returns it so
     * the caller can click one.
     */
    static AlertDialog impressoras(String... nomes) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(nomes, shadowOf(d).getItems());
        return d;
    }

    @Test
    public void imprimirVendaOuItensSelecionados() throws Exception {
        abrirVendaComItem();
        sql("insert into impressora values (1, 'Caixa', 0), (2, 'Cozinha', 1), (3, 'Bar', 1)",
                "insert into vendaproduto(chave, codigo, venda, produto, nome, preco, quantidade) values (2, 2, 10, 2, 'Suco', 6, 1), (3, 3, 10, 3, 'X-Burguer', 20, 1)");
        app.loadVenda();
        sql("truncate execute");
        clicar(R.id.bt_print);
        shadowOf(impressoras("Caixa")).clickOnItem(0);
        assertEquals("print|10|1", valor("select comando from execute"));

        item(0).findViewById(R.id.descricao).performLongClick();
        item(2).findViewById(R.id.descricao).performClick();
        assertEquals(2, app.selectedItems.size());
        clicar(R.id.bt_print);
        shadowOf(impressoras("Bar", "Cozinha")).clickOnItem(1);
        // Cozinha has code 2, and 0,2 are the positions of the two rows picked above; the
        // selection is emptied once the command is written.
        assertEquals("printitems|10|2|0,2", valor("select comando from execute where chave = 2"));
        assertTrue(app.selectedItems.isEmpty());
    }
}
