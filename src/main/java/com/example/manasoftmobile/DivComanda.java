/*
 * Splits one sale item among other comandas. confirm gives an equal share to the open sale of each
 * listed comanda and keeps one share in the original item, and vendaAberta finds or creates each
 * target sale. Every step writes straight to the database through the models and Connect.
 */
package com.example.manasoftmobile;

import com.example.manasoftmobile.models.VendaProduto_Model;
import com.example.manasoftmobile.models.Venda_Model;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

public class DivComanda {

    // Shares the item's quantity equally between its sale and the open sale of each listed comanda
    public static void confirm(VendaProduto_Model vpm, Venda_Model vm, ArrayList<Integer> comandas) {
        if (comandas.isEmpty()) return;
        // There is one share per comanda plus the one kept. For example, quantity 3 with comandas
        // 2 and 3 gives 1 each, and 1.5 gives 0.5 each.
        double parte = vpm.getQuantidade() / (comandas.size() + 1);
        for (int comanda : comandas) {
            Venda_Model destino = vendaAberta(comanda);
            VendaProduto_Model novo = new VendaProduto_Model();
            novo.loadProduto(vpm.getProduto());
            // Name and price are copied from the item rather than the product, so a price of 18
            // stays 18 for a product listed at 20.
            novo.setNome(vpm.getNome());
            novo.setPreco(vpm.getPreco());
            novo.setQuantidade(parte);
            novo.setVenda(destino.getCodigo());
            destino.addVendaproduto(novo);
            novo.save();
        }
        vpm.setQuantidade(parte);
        vpm.save();
    }

    // The comanda's latest sale when unfinished, else a new one as the comanda screen makes it
    static Venda_Model vendaAberta(int comanda) {
        Venda_Model venda = new Venda_Model();
        try {
            ResultSet rs = Connect.executeQuery("select codigo, finalizado from venda where comanda = ? order by codigo desc limit 1", comanda);
            // Only the highest code counts. A finalizado of 1 or an empty result gives -1, which
            // falls through to creating a sale, and a failed query does the same after logging.
            int codigo = rs.next() && rs.getInt("finalizado") != 1 ? rs.getInt("codigo") : -1;
            Connect.closeRS(rs);
            if (codigo != -1) {
                venda.load(codigo);
                return venda;
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        try {
            // A missing or non-numeric vendedor setting makes parseInt throw and is ignored,
            // leaving seller 0, which the insert stores as NULL.
            venda.loadVendedor(Integer.parseInt(Prop.getIPProp("vendedor")));
        } catch (Exception e) {
        }
        venda.setData(new Date());
        venda.setHora(MU.formatDate(new Date(), MU.hourFormat));
        venda.setIp(MU.getMacAd());
        venda.setComanda(comanda);
        venda.save();
        return venda;
    }
}
