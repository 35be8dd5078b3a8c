/*
 * Holds one row of venda with its items and seller. load fills the fields from the row, the seller
 * through loadVendedor and the items through VendaProduto_Model.factory, linking each item back to
 * this sale. save updates an existing row or inserts a new one under the next free code. getTotal
 * recomputes the total from the items on every call and stores it in the field, and save and
 * saveTotal write that value.
 */
package com.example.manasoftmobile.models;

import com.example.manasoftmobile.Connect;
import com.example.manasoftmobile.Logger;
import com.example.manasoftmobile.MU;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

public class Venda_Model {
	int codigo;
	Date data;
	String hora;
	String ip;
	int vendedor;
	int cliente;
	int mesa;
	int comanda;
	String observacoes = "";
	double total;
	boolean compra = false;
	boolean finalizado = false;
	Vendedor_Model vendedorModel = null;
	ArrayList<VendaProduto_Model> vendaproduto = new ArrayList<>();

	public void load(int codigo) {
		try {
			ResultSet rs = Connect.executeQuery("select * from venda where codigo = ?", codigo);
			// When no row matches, the fields keep their values and the items are read for the
			// code the object already held.
			if (rs.next()) {
				this.codigo = rs.getInt("codigo");
				data = rs.getDate("data");
				hora = rs.getString("hora");
				ip = rs.getString("ip");
				cliente = rs.getInt("cliente");
				mesa = rs.getInt("mesa");
				comanda = rs.getInt("comanda");
				observacoes = rs.getString("observacoes");
				total = rs.getDouble("total");
				compra = rs.getBoolean("compra");
				finalizado = rs.getBoolean("finalizado");
				loadVendedor(rs.getInt("vendedor"));
			}
			Connect.closeRS(rs);
			// The item list is replaced, so items added but not saved are dropped.
			vendaproduto = VendaProduto_Model.factory("where venda = " + this.codigo);
			for (VendaProduto_Model vpm : vendaproduto) vpm.setParent(this);
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	public void reload() {
		load(codigo);
	}

	public void loadVendedor(int codigo) {
		// The seller code is kept even when no seller row matches; vendedorModel then stays null,
		// and so does getVendedor.
		vendedor = codigo;
		vendedorModel = null;
		try {
			ResultSet rs = Connect.executeQuery("select * from vendedor where codigo = ?", codigo);
			if (rs.next()) vendedorModel = new Vendedor_Model(rs.getInt("codigo"), rs.getString("nome"));
			Connect.closeRS(rs);
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	public void save() {
		try {
			// A row is updated only when the code is positive and still present. Only observacoes
			// and total are then written, so changes to other fields are not saved.
			if (codigo > 0 && Connect.exists(codigo + "", "venda")) {
				Connect.execute("update venda set observacoes = ?, total = ? where codigo = ?", observacoes, getTotal(), codigo);
			} else {
				// The new code is the table's highest plus one, so an empty table gives 1.
				codigo = Connect.lastAdd("venda");
				// A 0 in seller, client, mesa or comanda is stored as NULL through nulo. The date
				// is sent as yyyy-MM-dd, today when unset.
				Connect.execute("insert into venda(codigo, data, hora, ip, vendedor, cliente, mesa, comanda, observacoes, total, compra, finalizado)"
						+ " values(?,?,?,?,?,?,?,?,?,?,?,?)", codigo, MU.sqldate.format(getData()), hora, ip,
						nulo(vendedor), nulo(cliente), nulo(mesa), nulo(comanda), observacoes, getTotal(), compra, finalizado);
			}
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	static Integer nulo(int valor) {
		return valor == 0 ? null : valor;
	}

	public double getTotal() {
		// The field is reset, then summed; items of 16 and 8 give 24, and a sale without items
		// gives 0.
		total = 0;
		for (VendaProduto_Model vpm : vendaproduto) total += vpm.getTotal();
		return total;
	}

	public void saveTotal() {
		try {
			// Only the total column is written.
			Connect.execute("update venda set total = ? where codigo = ?", getTotal(), codigo);
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	public void updateTotal() {
		saveTotal();
	}

	public void addVendaproduto(VendaProduto_Model vpm) {
		// The item is linked and listed, but nothing is written to the database here.
		vpm.setParent(this);
		vendaproduto.add(vpm);
	}

	public String getXmlSimple() {
		String xml = "<venda>";
		xml += MU.tag(codigo + "", "codigo");
		xml += MU.tag(MU.sqldate.format(getData()), "data");
		xml += MU.tag(hora + "", "hora");
		xml += MU.tag(mesa + "", "mesa");
		xml += MU.tag(comanda + "", "comanda");
		xml += MU.tag(vendedor + "", "vendedor");
		xml += MU.tag(observacoes + "", "observacoes");
		xml += MU.tag(getTotal() + "", "total");
		// The seller appears as its code, and item elements follow the header fields.
		for (VendaProduto_Model vpm : vendaproduto) xml += vpm.getXml();
		return xml + "</venda>";
	}

	// Every keyword of the products, distinct and sorted
	public static ArrayList<String> getAllKeywords() {
		TreeSet<String> r = new TreeSet<>();
		try {
			ResultSet rs = Connect.executeQuery("select keywords from produto where keywords is not null");
			while (rs.next()) {
				// Comma lists are trimmed and blanks dropped, and the TreeSet removes repeats and
				// sorts; gelada,alcool and gelada give alcool, gelada.
				for (String k : rs.getString("keywords").split(",")) {
					if (!k.trim().isEmpty()) r.add(k.trim());
				}
			}
			Connect.closeRS(rs);
		} catch (Exception e) {
			Logger.log(e);
		}
		return new ArrayList<>(r);
	}

	public int getCodigo() {
		return codigo;
	}

	public Date getData() {
		// A missing date becomes now and is kept, so later calls return the same value.
		if (data == null) data = new Date();
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getMesa() {
		return mesa;
	}

	public void setMesa(int mesa) {
		this.mesa = mesa;
	}

	public int getComanda() {
		return comanda;
	}

	public void setComanda(int comanda) {
		this.comanda = comanda;
	}

	public String getObservacoes() {
		return observacoes;
	}

	public void setObservacoes(String observacoes) {
		this.observacoes = observacoes;
	}

	public void setCompra(boolean compra) {
		this.compra = compra;
	}

	public Vendedor_Model getVendedor() {
		return vendedorModel;
	}

	public ArrayList<VendaProduto_Model> getVendaproduto() {
		return vendaproduto;
	}
}
