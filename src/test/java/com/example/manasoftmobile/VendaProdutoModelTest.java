/*
 * Drives VendaProduto_Model directly against the database that novo() seeds. It covers lookup by
 * plain barcode, by scale barcode and by 'quantity*code' search, then stock and total bookkeeping
 * across saves, product changes, deletion and purchases, and finally the computed price. Each
 * stock check builds on the saves before it in the same test.
 */
package com.example.manasoftmobile;

import static org.junit.Assert.*;

import com.example.manasoftmobile.models.VendaProduto_Model;
import com.example.manasoftmobile.models.Venda_Model;

import org.junit.Test;

import java.util.ArrayList;

public class VendaProdutoModelTest extends Base {

    /**
     * Scale barcode settings shared by both scale cases; the string ends with a comma so each use
     * appends its own cbbdec and cbbtipo rows.
     */
    static final String BALANCA = "insert into prop values ('cbbler', 'true'), ('cbbinic', '2'), ('cbbtam', '13'), ('cbbcodinic', '1'),"
            + " ('cbbcodfim', '5'), ('cbbvalinic', '7'), ('cbbvalfim', '12'), ";

    VendaProduto_Model novo() throws Exception {
        sql(PRODUTOS, "insert into venda(codigo, data, comanda) values (10, curdate(), 5)");
        VendaProduto_Model vpm = new VendaProduto_Model();
        vpm.setVenda(10);
        return vpm;
    }

    @Test
    public void codigoDeBarrasNormalEDeBalanca() throws Exception {
        VendaProduto_Model vpm = novo();
        assertTrue(vpm.loadEAN("789"));
        assertEquals("X-Burguer", vpm.getNome());
        assertEquals(20, vpm.getPreco(), 0);
        assertFalse(vpm.loadEAN("000"));

        // code 0003, value 01250 with two decimals: the price
        sql(BALANCA + "('cbbdec', '2'), ('cbbtipo', '0')");
        vpm = new VendaProduto_Model();
        // Product 3 is found from the code digits and quantity stays 1, so with cbbtipo 0 only the
        // price comes from the barcode.
        assertTrue(vpm.loadEAN("2000300012507"));
        assertEquals(3, vpm.getProduto());
        assertEquals(12.5, vpm.getPreco(), 0.0001);
        assertEquals(1, vpm.getQuantidade(), 0);
        assertTrue(MU.verifBalanca("2000300012507"));
        assertFalse(vpm.updateSearch("2999900012507"));
        assertFalse(MU.verifBalanca("3000300012507"));
        assertFalse(MU.verifBalanca("200030001250"));

        // three decimals and another type: the weight, at the product's price
        sql("update prop set valor = '3' where nome = 'cbbdec'", "update prop set valor = '1' where nome = 'cbbtipo'");
        vpm = new VendaProduto_Model();
        assertTrue(vpm.loadEAN("2000300012507"));
        // 01250 over 10^3 gives 1.25 as the quantity, while the price stays 20 from the product,
        // so the total is 1.25 × 20 = 25.
        assertEquals(1.25, vpm.getQuantidade(), 0.0001);
        assertEquals(20, vpm.getPreco(), 0);
        assertEquals(25, vpm.getTotal(), 0.0001);
    }

    @Test
    public void buscaComQuantidade() throws Exception {
        VendaProduto_Model vpm = novo();
        // The digits before '*' set the quantity and the rest is looked up, here EAN 789 giving
        // product 3; a later search without '*' puts the quantity back to 1.
        assertTrue(vpm.updateSearch("3*789"));
        assertEquals(3, vpm.getProduto());
        assertEquals(3, vpm.getQuantidade(), 0);
        assertTrue(vpm.updateSearch("2*1"));
        assertEquals("Cerveja", vpm.getNome());
        assertEquals(2, vpm.getQuantidade(), 0);
        assertTrue(vpm.updateSearch("111"));
        assertEquals(1, vpm.getQuantidade(), 0);
        assertFalse(vpm.updateSearch(""));
        assertFalse(vpm.updateSearch("55"));
    }

    @Test
    public void salvarMoveEstoqueETotal() throws Exception {
        VendaProduto_Model vpm = novo();
        Venda_Model venda = new Venda_Model();
        venda.load(10);
        vpm.loadProduto(1);
        vpm.setQuantidade(2);
        venda.addVendaproduto(vpm);
        assertTrue(vpm.save());
        // Product 1 costs 8, so stock goes from 100 to 98 and both the item total and the sale
        // total become 2 × 8 = 16.
        assertEquals("98|16|16", valor("select concat(p.estoque, '|', v.total, '|', t.total) from produto p, vendaproduto v, venda t where p.codigo = 1"));

        // A second save moves stock only by the difference, 5 - 2 = 3, giving 95 and totals of 5 ×
        // 8 = 40.
        vpm.setQuantidade(5);
        vpm.save();
        assertEquals("95|40|40", valor("select concat(p.estoque, '|', v.total, '|', t.total) from produto p, vendaproduto v, venda t where p.codigo = 1"));

        vpm.setProduto(2);
        vpm.save();
        assertEquals("100|95", valor("select concat(a.estoque, '|', b.estoque) from produto a, produto b where a.codigo = 1 and b.codigo = 2"));

        vpm.setQuantidade(4);
        vpm.asyncSave();
        // asyncSave does not write before returning, so the value is awaited rather than read
        // once: quantity 4, stock 100 - 4 = 96.
        assertEquals("4|96", aguardar("select concat(quantidade, '|', (select estoque from produto where codigo = 2)) from vendaproduto", "4|96"));

        ArrayList<VendaProduto_Model> lidos = VendaProduto_Model.factory("where venda = 10");
        assertEquals(1, lidos.size());
        assertEquals(4, lidos.get(0).getQuantidade(), 0);
        lidos.get(0).updatePago(12.0);
        assertEquals("12", valor("select pago from vendaproduto"));
        lidos.get(0).delete();
        assertEquals("0|100", valor("select concat(count(*), '|', (select estoque from produto where codigo = 2)) from vendaproduto"));
        // execute is never emptied in this test, so this count covers the updatevenda commands
        // left by all the writes above.
        assertEquals("5", valor("select count(*) from execute where comando = 'updatevenda|10'"));
        assertEquals("1", aguardar("select count(*) from vendaproduto_apagado where natop = 'delete'", "1"));

        // a purchase moves the stock the other way
        VendaProduto_Model compra = new VendaProduto_Model();
        // No sale is set for this purchase; product 3 ends at 100 + 3 = 103, so a purchase adds
        // what a sale subtracts, again by the difference between saves.
        compra.loadProduto(3);
        compra.setCompra(true);
        compra.save();
        compra.setQuantidade(3);
        compra.save();
        assertEquals("103", valor("select estoque from produto where codigo = 3"));
        compra.setProduto(2);
        compra.save();
        assertEquals("100|103", valor("select concat(a.estoque, '|', b.estoque) from produto a, produto b where a.codigo = 3 and b.codigo = 2"));
        compra.delete();
        assertEquals("100", valor("select estoque from produto where codigo = 2"));
    }

    @Test
    public void tagsEPrecoCalculado() {
        VendaProduto_Model vpm = new VendaProduto_Model();
        vpm.setKeywords("alcool,gelada,promo");
        assertTrue(vpm.hasTag("alcool"));
        assertTrue(vpm.hasTag("gelada"));
        assertTrue(vpm.hasTag("promo"));
        // Tags match whole entries of the comma list, so a prefix of 'gelada' is not a tag.
        assertFalse(vpm.hasTag("gela"));
        vpm.setPreco(10.0);
        vpm.setQuantidade(2.0);
        vpm.setAcrescimo(10);
        vpm.setDesconto(5);
        vpm.setAcrescimoporcento(20);
        vpm.setDescontoporcento(10);
        // 11 equals the price 10 plus 20% minus 10% of it, and 22 is 11 times quantity 2.
        assertEquals(11, vpm.getPrecoCalc(), 0.0001);
        assertEquals(22, vpm.getTotalCalc(), 0.0001);
    }
}
