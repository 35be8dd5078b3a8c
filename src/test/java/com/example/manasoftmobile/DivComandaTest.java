/*
 * Checks item division in two ways: through the comanda screen's division panel, and by calling
 * DivComanda.confirm directly against seeded sales. Results are read straight from the database
 * with Base's helpers.
 */
package com.example.manasoftmobile;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.manasoftmobile.models.VendaProduto_Model;
import com.example.manasoftmobile.models.Venda_Model;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class DivComandaTest extends Base {

    void adicionar(String comanda) {
        ((EditText) app.findViewById(R.id.tx_add_div)).setText(comanda);
        clicar(R.id.bt_add_div);
    }

    @Test
    public void dividirItemEntreComandas() throws Exception {
        sql("insert into venda(codigo, data, comanda) values (30, curdate(), 2)");
        View item = abrirVendaComItem();
        // The row is changed to quantity 3 in the database, and loadVenda rereads the sale; item
        // is then looked up again.
        sql("update vendaproduto set quantidade = 3");
        app.loadVenda();
        item = item(0);
        item.findViewById(R.id.descricao).performClick();
        esperar();
        item.findViewById(R.id.bt_div).performClick();
        esperar();
        assertTrue(visivel(app.div_comanda));
        adicionar("2");
        adicionar("3");
        LinearLayout lista = app.findViewById(R.id.lt_div);
        // Adding 2 and 3, removing the first entry (2) and adding 2 again leaves 3, then 2, in the
        // list.
        lista.getChildAt(0).findViewById(R.id.bt_del_div).performClick();
        adicionar("2");
        assertEquals(" Comanda 2", ((TextView) lista.getChildAt(1).findViewById(R.id.tx_div_item)).getText().toString());

        clicar(R.id.bt_div_confirm);
        assertTrue(visivel(app.venda));
        assertEquals("1.00", ((EditText) item(0).findViewById(R.id.quant)).getText().toString());
        // 3 split three ways gives 1 each: sale 10 keeps 1, open sale 30 of comanda 2 gets 1, and
        // comanda 3, which has no sale, gets new sale 31.
        assertEquals("10:1|30:1|31:1", valor("select group_concat(venda, ':', quantidade order by venda separator '|') from vendaproduto"));
        assertEquals("3", valor("select comanda from venda where codigo = 31"));
        // Stock stays 100, and each sale with a positive total holds 8, that is 1 × 8.
        assertEquals("100|8|8|8", valor("select concat(estoque, '|', (select group_concat(total separator '|') from venda where total > 0)) from produto where codigo = 1"));
    }

    @Test
    public void usaAVendaAbertaDaComanda() throws Exception {
        // Comandas 1 and 2 have open sales, while comanda 3's only sale is finished. The item
        // costs 18, not the product's 20.
        sql(PRODUTOS, "insert into venda(codigo, data, comanda, finalizado) values (1, curdate(), 1, 0), (2, curdate(), 2, 0), (3, curdate(), 3, 1)",
                "insert into vendaproduto(chave, codigo, venda, produto, nome, preco, quantidade) values (1, 1, 1, 3, 'X-Burguer', 18, 1.5)");
        Venda_Model venda = new Venda_Model();
        venda.load(1);
        VendaProduto_Model vpm = venda.getVendaproduto().get(0);
        // An empty list changes nothing.
        DivComanda.confirm(vpm, venda, new ArrayList<>());
        assertEquals("1", valor("select count(*) from vendaproduto"));

        DivComanda.confirm(vpm, venda, new ArrayList<>(Arrays.asList(2, 3)));
        // 1.5 over three gives 0.5. Comanda 2 reuses sale 2, comanda 3 gets new sale 4, and every
        // copy keeps the item's price of 18.
        assertEquals("1:0.5:18|2:0.5:18|4:0.5:18", valor("select group_concat(venda, ':', quantidade, ':', preco order by venda separator '|') from vendaproduto"));
        assertEquals("3", valor("select comanda from venda where codigo = 4"));
    }
}
