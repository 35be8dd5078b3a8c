/*
 * Runs MainActivity screens against a seeded database and checks both the views and the rows left
 * behind. It covers opening or creating sales from tables, comandas and the open-sales list,
 * changing item quantities with and without a password, delayed saving of observations, and adding
 * products. New sale codes come out as the next number after the highest one inserted.
 */
package com.example.manasoftmobile;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class VendaTest extends Base {

    @Test
    public void mesaAbreVendaAbertaOuCriaNova() throws Exception {
        // With mob_op 0 the home screen lists tables; table 1 has open sale 10 and table 2 only
        // finished sale 11.
        sql("insert into prop values ('mob_op', '0')", "insert into mesa values (1), (2)",
                "insert into vendedor values (7, 'Ana')",
                "insert into venda(codigo, data, mesa, finalizado) values (10, curdate(), 1, 0), (11, curdate(), 2, 1)");
        Prop.setIPProp("vendedor", "7");
        iniciar();
        LinearLayout mesas = lista(R.id.layout_mesas);
        assertEquals(2, mesas.getChildCount());
        assertEquals("Mesa 2", ((Button) mesas.getChildAt(1).findViewById(R.id.button)).getText().toString());

        mesas.getChildAt(0).findViewById(R.id.button).performClick();
        esperar();
        assertTrue(visivel(app.venda));
        assertEquals(10, app.vendamodel.getCodigo());
        assertEquals(" Mesa 1", texto(R.id.label_venda));

        // Table 2's only sale is finished, so a new open sale, 12, is created with this table and
        // seller 7 from the device property.
        mesas.getChildAt(1).findViewById(R.id.button).performClick();
        assertEquals(12, app.vendamodel.getCodigo());
        assertEquals("2|7|0", valor("select concat(mesa, '|', vendedor, '|', finalizado) from venda where codigo = 12"));

        // The image button creates a new sale even though sale 10 on table 1 is still open.
        mesas.getChildAt(0).findViewById(R.id.imageButton).performClick();
        assertEquals(13, app.vendamodel.getCodigo());
        assertEquals("1", valor("select mesa from venda where codigo = 13"));
    }

    @Test
    public void comandaAbreOuCriaVenda() throws Exception {
        // With mob_op 1 the home screen takes comanda numbers; sale 20 is open on comanda 5.
        sql("insert into prop values ('mob_op', '1')", "insert into venda(codigo, data, comanda) values (20, curdate(), 5)");
        iniciar();
        EditText numero = app.findViewById(R.id.tx_comanda);
        numero.setText("5");
        clicar(R.id.bt_goto_comanda);
        assertEquals(20, app.vendamodel.getCodigo());
        assertEquals(" Comanda 5", texto(R.id.label_venda));

        numero.setText("6");
        clicar(R.id.bt_goto_comanda);
        assertEquals(21, app.vendamodel.getCodigo());
        // The new sale records the comanda and leaves mesa null, so the concat yields just 6.
        assertEquals("6", valor("select concat(comanda, ifnull(mesa, '')) from venda where codigo = 21"));

        numero.setText("5");
        // The new-comanda button creates sale 22 for number 5 even though sale 20 already holds
        // it.
        clicar(R.id.bt_new_comanda);
        assertEquals(22, app.vendamodel.getCodigo());

        clicar(R.id.bt_home);
        // An empty or non-numeric number neither opens nor creates a sale: the comanda screen
        // stays and the count is still 3, sales 20 to 22.
        for (String s : new String[]{"", "x"}) {
            numero.setText(s);
            clicar(R.id.bt_goto_comanda);
            clicar(R.id.bt_new_comanda);
        }
        assertTrue(visivel(app.comanda));
        assertEquals("3", valor("select count(*) from venda"));
    }

    @Test
    public void maisMenosEQuantidadeDigitadaMovemEstoque() throws Exception {
        View item = abrirVendaComItem();
        assertEquals("Cerveja", ((TextView) item.findViewById(R.id.descricao)).getText().toString());
        assertEquals("R$ 8.00", ((TextView) item.findViewById(R.id.tx_prod_preco)).getText().toString());
        assertEquals("2.00", ((EditText) item.findViewById(R.id.quant)).getText().toString());
        assertEquals("R$ 16.00", texto(R.id.tx_total));

        // Plus raises quantity to 3 and takes one unit from stock, 100 to 99, and the sale total
        // follows as 3 × 8 = 24; the change is logged as 'alter' only after a wait.
        item.findViewById(R.id.add).performClick();
        esperar();
        assertEquals("3|99|24", valor("select concat(v.quantidade, '|', p.estoque, '|', t.total) from vendaproduto v, produto p, venda t where p.codigo = 1 and t.codigo = 10"));
        assertEquals("R$ 24.00", texto(R.id.tx_total));
        assertEquals("1", aguardar("select count(*) from vendaproduto_apagado where natop = 'alter' and venda = 10", "1"));
        assertEquals("updatevenda|10", valor("select comando from execute limit 1"));

        item.findViewById(R.id.del).performClick();
        esperar();
        assertEquals("2|100", valor("select concat(v.quantidade, '|', p.estoque) from vendaproduto v, produto p where p.codigo = 1"));

        ((EditText) item.findViewById(R.id.quant)).setText("5");
        esperar();
        assertEquals("5|97", valor("select concat(v.quantidade, '|', p.estoque) from vendaproduto v, produto p where p.codigo = 1"));

        ((EditText) item.findViewById(R.id.quant)).setText("0");
        esperar();
        assertEquals("0", valor("select count(*) from vendaproduto"));
        assertEquals("102", valor("select estoque from produto where codigo = 1"));
        assertEquals(0, lista(R.id.lt_produtos).getChildCount());
        assertEquals("R$ 0.00", texto(R.id.tx_total));
    }

    @Test
    public void senhaPedidaAntesDeTirarOuApagar() throws Exception {
        // Both removing and subtracting need a password; the only one accepted is 1234, stored
        // through AES.encryptcerto under the name Gerente.
        sql("insert into prop values ('senhamobdel', 'true'), ('senhamobsub', 'true'), ('mobilepasswords', '[{\"droidpass\": \""
                + AES.encryptcerto("1234") + "\", \"droidpassname\": \"Gerente\"}]')");
        View item = abrirVendaComItem();
        item.findViewById(R.id.del).performClick();
        // A wrong password leaves the row untouched and resets the field, shown as 2.0 rather than
        // the 2.00 format used on load.
        senha("0000");
        assertEquals("2", valor("select quantidade from vendaproduto"));
        assertEquals("2.0", ((EditText) item.findViewById(R.id.quant)).getText().toString());

        item.findViewById(R.id.del).performClick();
        senha("1234");
        assertEquals("1", valor("select quantidade from vendaproduto"));
        assertEquals("Gerente", MU.lastPassName);

        item.findViewById(R.id.del).performClick();
        // At quantity 1 a minus deletes the row, and that too is refused until 1234 is given;
        // stock ends at 100 + 1 + 1 = 102.
        senha("9");
        assertEquals("1", valor("select count(*) from vendaproduto"));
        item.findViewById(R.id.del).performClick();
        senha("1234");
        assertEquals("0", valor("select count(*) from vendaproduto"));
        assertEquals("102", valor("select estoque from produto where codigo = 1"));
    }

    // a field in focus loses it when its item's row goes: it must not act on the item that takes that place
    @Test
    public void apagarComCampoEmFoco() throws Exception {
        sql("insert into vendaproduto(chave, codigo, venda, produto, nome, preco, quantidade, total) values (2, 2, 10, 2, 'Suco', 6, 1, 6)");
        View item = abrirVendaComItem();
        // Suco's observation gets focus and text while two minus clicks take Cerveja from 2 to 0;
        // the text must stay with Suco.
        item(1).findViewById(R.id.descricao).performClick();
        esperar();
        EditText obs = item(1).findViewById(R.id.tx_prod_obs);
        obs.requestFocus();
        obs.setText("sem gelo");
        item.findViewById(R.id.del).performClick();
        item.findViewById(R.id.del).performClick();
        esperar();
        assertEquals("Suco:sem gelo", valor("select group_concat(concat(nome, ':', observacoes)) from vendaproduto"));

        // Suco now sits at position 0, and a focused quantity set to 0 still deletes it.
        EditText quant = item(0).findViewById(R.id.quant);
        quant.requestFocus();
        quant.setText("0");
        esperar();
        assertEquals("0", valor("select count(*) from vendaproduto"));
    }

    @Test
    public void observacoesSalvasAoPararDeDigitar() throws Exception {
        View item = abrirVendaComItem();
        ((EditText) app.findViewById(R.id.tx_obs)).setText("perto da janela");
        ((EditText) item.findViewById(R.id.tx_prod_obs)).setText("sem gelo");
        // Nothing is written while typing; both the sale and the item observations appear only
        // after the wait.
        assertNull(valor("select observacoes from venda"));
        esperar();
        assertEquals("perto da janela", valor("select observacoes from venda"));
        assertEquals("sem gelo", valor("select observacoes from vendaproduto"));
    }

    @Test
    public void adicionarProdutoPorGrupoTagOuBusca() throws Exception {
        View item = abrirVendaComItem();
        sql("insert into grupoproduto(codigo, nome) values (1, 'Bebidas'), (2, 'Lanches')");
        // With the default grouping the add screen lists product groups first, and picking a group
        // then lists its products with their prices.
        clicar(R.id.bt_add);
        LinearLayout botoes = lista(R.id.lt_container);
        assertEquals("Bebidas", ((Button) botoes.getChildAt(0)).getText().toString());
        assertEquals(2, botoes.getChildCount());
        botoes.getChildAt(0).performClick();
        esperar();
        assertEquals("Cerveja - R$ 8.00", ((Button) botoes.getChildAt(0)).getText().toString());
        assertEquals(2, botoes.getChildCount());
        botoes.getChildAt(1).performClick();
        esperar();
        assertTrue(visivel(app.venda));
        assertEquals("Suco", valor("select nome from vendaproduto where codigo = 2"));
        assertEquals("99", valor("select estoque from produto where codigo = 2"));

        // tipogrupo 1 lists tags instead of groups, and picking a tag lists the products that
        // carry it; tipogrupo 2 shows four buttons.
        Prop.setIPProp("tipogrupo", "1");
        clicar(R.id.bt_add);
        assertEquals("alcool", ((Button) botoes.getChildAt(0)).getText().toString());
        assertEquals(2, botoes.getChildCount());
        botoes.getChildAt(1).performClick();
        assertEquals(2, botoes.getChildCount());
        Prop.setIPProp("tipogrupo", "2");
        clicar(R.id.bt_add);
        assertEquals(4, botoes.getChildCount());

        EditText busca = app.findViewById(R.id.tx_prod_search);
        // The name holds a single quote and the description holds double quotes, and both search
        // texts must still match.
        sql("insert into produto(codigo, nome, descricao, preco) values (4, 'Copo d\\'água', 'copo \"grande\"', 2)");
        busca.setText("d'água");
        assertEquals("Copo d'água - R$ 2.00", ((Button) botoes.getChildAt(0)).getText().toString());
        busca.setText("\"grande\"");
        assertEquals(1, botoes.getChildCount());
        // Code 3, EAN 789 and two other texts must each find X-Burguer and nothing else.
        for (String s : new String[]{"3", "burg", "pão", "789"}) {
            busca.setText(s);
            assertEquals(s, 1, botoes.getChildCount());
            assertTrue(((Button) botoes.getChildAt(0)).getText().toString().startsWith("X-Burguer"));
        }

        // Insert on the Cerveja row makes the next added product go in before it, so after
        // reloading X-Burguer comes first and the sale holds three items.
        item.findViewById(R.id.bt_insert).performClick();
        esperar();
        busca.setText("789");
        botoes.getChildAt(0).performClick();
        esperar();
        app.vendamodel.reload();
        assertEquals("X-Burguer", app.vendamodel.getVendaproduto().get(0).getNome());
        assertEquals("Cerveja", app.vendamodel.getVendaproduto().get(1).getNome());
        assertEquals(3, app.vendamodel.getVendaproduto().size());
    }

    @Test
    public void vendasAbertasDesdeOCaixa() throws Exception {
        // The register opened a day ago; sale 1 is older and sale 3 is finished, so only sales 4
        // and 2 are listed, and with mob_vendavazia the empty-sale layout is visible.
        sql("insert into prop values ('mob_vervendas', 'true'), ('mob_vendavazia', 'true')",
                "insert into caixa values (1, now() - interval 1 day, null)", "insert into cliente values (3, 'Maria')",
                "insert into venda(codigo, data, mesa, observacoes, cliente, finalizado) values (1, curdate() - interval 5 day, 1, '', null, 0),"
                        + " (2, curdate(), 4, 'janela', 3, 0), (3, curdate(), null, null, null, 1)",
                "insert into venda(codigo, data, comanda) values (4, curdate(), 9)");
        iniciar();
        clicar(R.id.open_sidebar);
        clicar(R.id.bt_vendas);
        LinearLayout vendas = lista(R.id.layout_vendas);
        assertEquals(2, vendas.getChildCount());
        assertEquals("Comanda 9", ((Button) vendas.getChildAt(0).findViewById(R.id.bt_venda_item)).getText().toString());
        assertEquals("Mesa 4, janela, Maria", ((Button) vendas.getChildAt(1).findViewById(R.id.bt_venda_item)).getText().toString());
        assertTrue(visivel(app.findViewById(R.id.lt_addvendaempty)));

        vendas.getChildAt(1).findViewById(R.id.bt_venda_item).performClick();
        esperar();
        assertEquals(2, app.vendamodel.getCodigo());

        clicar(R.id.open_sidebar);
        clicar(R.id.bt_vendas);
        clicar(R.id.bt_addvendaempty);
        // The new sale 5 has neither table nor comanda, and its label is just 5 without the
        // leading space of the table and comanda labels.
        assertEquals(5, app.vendamodel.getCodigo());
        assertEquals(" 5".trim(), texto(R.id.label_venda));
        assertEquals("0", valor("select count(*) from venda where codigo = 5 and (mesa is not null or comanda is not null)"));
    }
}
