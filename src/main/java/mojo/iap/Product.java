package mojo.iap;

/**
 * A product offered for purchase, as listed in the data (ProductListParser). type: 0 bought once,
 * 1 consumable, 2 not offered. sku is the store's name for it and is what purchases and their
 * events carry.
 */
public final class Product
{
	public static Product[] all = new Product[0];

	public byte index;
	public byte type;
	public String id;
	public String title;
	public String sku;
	public String price;

	public static Product[] getAll()
	{
		return all;
	}

	public static Product find(String id)
	{
		for (Product product : all)
			if (product.id.equals(id))
				return product;
		return null;
	}

	public static Product findBySku(String sku)
	{
		for (Product product : all)
			if (product.sku.equals(sku))
				return product;
		return null;
	}

	public boolean isAvailable()
	{
		return type != 2;
	}

	public boolean isConsumable()
	{
		return type == 1;
	}
}
